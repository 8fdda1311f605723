/*
 * Static helpers for text cleanup and email checks, date and duration formatting, screen-size
 * maths, reading text assets, filtering app and region lists by a query, and opening the main
 * screen. The methods stand alone and share no mutable state. The only field is a compiled email
 * pattern that isValidEmail reuses. Most methods need a real Context, and adjustImageHeight needs
 * one that is a BaseTikActivity.
 */
package com.melnovio.core.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.core.R;
import com.melnovio.core.base.BaseTikActivity;
import com.melnovio.network.entity.line.RegionList;
import navigation.IntentFactory;
import appinfo.AppInfo2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CommonUtils {

    public static Pattern EMAIL_PATTERN = Pattern.compile(
            "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

    public static String stripPunctuation(String input) throws PatternSyntaxException {
        // Covers ASCII punctuation and full-width Chinese marks; the hyphen, the underscore and
        // the ASCII double quote are not in the set, so they survive.
        String regEx = "[`~!@#$%^&*()+=|{}':;\\\\,\\[\\].<>/?！￥…（）—【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(input);

        String output = m.replaceAll("");
        // Trimming after the removal drops spaces left at the ends, e.g. "Hi, there!" becomes "Hi
        // there".
        output = output.trim();

        return output;

    }

    public static boolean isValidEmail(String email) {
        // An empty string fails quietly; only a non-empty address that does not match logs and
        // shows the invalid-email toast.
        if ("".equals(email)) {
            return false;
        }
        if (EMAIL_PATTERN.matcher(email).matches()) {
            return true;
        } else {
            LogUtils.i("email not matcher = " + email);
            ToastUtils.show(FobApp.getAppContext(), R.string.email_invalida_tips);
            return false;
        }
    }

    public static String formatCurrentTime(String format) {
        return formatDate(new Date(), format);
    }

    public static String formatDate(Date date, String format) {
        DateFormat df = new SimpleDateFormat(format);

        String val = "";
        try {
            df.setLenient(false);
            val = df.format(date);
        } catch (Exception e) {
        }

        // Any exception thrown while formatting leaves the result as the empty string.
        return val;
    }

    /**
     * 时间格式化
     *
     * @param millis 毫秒数
     * @return string
     */
    public static String formatDuration(long millis) {
        // Units are split off step by step: 3725000 ms gives 3725 s, then 62 min 5 s, then 1 h 2
        // min, printed as "01h 02m 05s"; parts below one second are dropped.
        long seconds = millis / 1000;
        long minutes = 0;
        if (seconds >= 60) {
            minutes = seconds / 60;
            seconds = seconds % 60;
        }

        long hours = 0;
        if (minutes >= 60) {
            hours = minutes / 60;
            minutes = minutes % 60;
        }

        // Values below 10 get one leading zero; hours have no cap, so 100 hours prints as "100h".
        String duration = (hours < 10 ? "0".concat(hours + "") : "" + hours) + "h ";
        duration += (minutes < 10 ? "0".concat(minutes + "") : "" + minutes) + "m ";
        duration += (seconds < 10 ? "0".concat(seconds + "") : "" + seconds) + "s";

        return duration;
    }

    public static ViewGroup.LayoutParams adjustImageHeight(Context context, ImageView iv, int imageLength, int imageWidth, int marginDp) {
        // The cast requires the context to be a BaseTikActivity; any other context throws
        // ClassCastException.
        WindowManager wm = ((BaseTikActivity) context).getWindowManager();//获取手机宽度
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width;
        if (marginDp != 0) {
            // The margin, in dp, is taken off the full screen width.
            width = dm.widthPixels
                    - AppUtils.dp2px(context, marginDp);
        } else {
            width = dm.widthPixels;
        }

        ViewGroup.LayoutParams params = iv.getLayoutParams();
        // Keeps the aspect ratio against the usable width, using integer division: width 1080,
        // imageLength 1920 and imageWidth 1080 give 607. The view's own params object is changed
        // in place.
        params.height = width * imageWidth / imageLength;
        return params;
    }

    /**
     * 读取assets下的json 文件
     *
     * @return 读取的数据
     */
    public static String readAssetText(Context context, String fileName) {
        StringBuilder text = new StringBuilder();
        //打开assets下的json文件，获得一个InputStreams
        AssetManager assetManager = context.getAssets();
        //使用IO流读取json文件内容
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                assetManager.open(fileName), "utf-8"))) {
            String line;
            // readLine strips line breaks and none are added back, so a multi-line file comes back
            // as one line.
            while ((line = bf.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            // If the file cannot be opened or read, the text gathered so far is returned, which
            // may be empty.
            LogUtils.w("getJson error > " + e);
        }
        return text.toString();
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        result = context.getResources().getDimensionPixelSize(resourceId);

        return result;
    }

    /**
     * 过滤应用列表
     *
     * @param query 过滤条件
     */
    public static List<AppInfo2> filterByPattern(String query, List<AppInfo2> mAppList) {
        // Null or empty input gives null, while a list with no matches gives an empty list.
        if (CollectionUtils.isEmpty(mAppList)) {
            return null;
        }

        List<AppInfo2> mCurrentList = new CopyOnWriteArrayList<>();
        Pattern pattern;
        Matcher matcherupper, matcherlower;

        // The query is compiled as a regex, so "." or "(" act as regex syntax, and an invalid
        // query throws PatternSyntaxException.
        pattern = Pattern.compile(query);

        for (AppInfo2 appInfo : mAppList) {
            if (appInfo != null) {
                matcherupper = pattern.matcher(appInfo.getAppName());
                matcherlower = pattern.matcher(appInfo.getAppName().toLowerCase());
                // Matching both the name as given and its lower-cased form lets a lower-case query
                // hit mixed-case names: "go" finds "Google" through "google".
                if (matcherupper.find() || matcherlower.find()) {
                    mCurrentList.add(appInfo);
                }
            }
        }

        return mCurrentList;
    }

    /**
     * 过滤地区列表
     *
     * @param query 过滤条件
     * @param list  原始的国家列表
     */
    public static List<RegionList.Region> filterRegions(String query, List<RegionList.Region> list) {
        // Same rules as filterByPattern: null for an empty list, a regex query, and a match on the
        // name or its lower-cased form; null regions are skipped.
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }

        List<RegionList.Region> mCurrentList = new CopyOnWriteArrayList<>();
        Pattern pattern;
        Matcher matcherupper, matcherlower;

        pattern = Pattern.compile(query);

        for (RegionList.Region region : list) {
            if (region != null) {
                matcherupper = pattern.matcher(region.name);
                matcherlower = pattern.matcher(region.name.toLowerCase());
                if (matcherupper.find() || matcherlower.find()) {
                    mCurrentList.add(region);
                }
            }
        }

        return mCurrentList;
    }

    public static void openMainActivity(Context context) {
        Intent intent = IntentFactory.getMainIntent(context);
        // setFlags replaces any flags the factory set; CLEAR_TOP closes activities above an
        // existing main screen in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 跳转到主界面
     */
    public static void openMainActivityWithAd(Context context, boolean showAd) {
        Intent intent = IntentFactory.getMainIntent(context);

        // The showAd value reaches the main screen under the "isAdJump" extra.
        intent.putExtra("isAdJump", showAd);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static void setup(Context context) {
    }

    public static boolean isGoogleChannel() {
        if ("google".equals(AppUtils.getChannel())) {
            return true;
        }
        return false;
    }

    public static boolean isSvpnApp() {
        return "com.melnovio.svpn".equals(AppUtils.getAppPackageName());
    }
}
