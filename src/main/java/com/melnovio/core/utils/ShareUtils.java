/*
 * Builds plain-text ACTION_SEND shares of a fixed promotional message plus the app's Play Store
 * link. shareApp hands one intent to the system chooser, and shareToPackage targets a single
 * package, showing a toast when nothing there can handle it. startShareChooser turns a list of
 * resolved activities into explicit intents and opens a chooser over them. queryShareTargets
 * splits the installed plain-text handlers into a preferred group and the rest. Package and
 * resource lookups go through FobApp.getAppContext(), so the text and link builders need no caller
 * context.
 */
package com.melnovio.core.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShareUtils {

    // First list: preferred social apps (plus a trailing null); second list: the remaining share targets
    private static List<List<ResolveInfo>> queryShareTargets(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        PackageManager packageManager = FobApp.getAppContext().getPackageManager();
        List<List<ResolveInfo>> twoLists = new ArrayList<>();
        // This lists every activity that accepts a text/plain ACTION_SEND; the loop then edits the
        // list in place through its iterator, so afterwards it holds only the non-preferred
        // targets.
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);
        List<ResolveInfo> resInfoNew = new ArrayList<>();
        for (Iterator<ResolveInfo> iterator = resInfo.iterator();iterator.hasNext();){
            ResolveInfo info = iterator.next();

             LogUtils.e("+++",info.activityInfo.packageName);

            // With no braces, the inner if/else is the body of this if. Bluetooth and NFC are
            // dropped from both lists, the named social packages and any package containing
            // "whatsapp" move to resInfoNew, and all others stay. Example: [com.android.bluetooth,
            // com.twitter.android, a mail app] yields [twitter, null] and [mail app].
            if (info.activityInfo.packageName.equals("com.android.bluetooth")
                    || info.activityInfo.packageName.equals("com.android.nfc")
                    || info.activityInfo.packageName.equals("com.facebook.katana")
                    || info.activityInfo.packageName.equals("com.google.android.apps.plus")
                    || info.activityInfo.packageName.equals("com.facebook.orca")
                    || info.activityInfo.packageName.contains("whatsapp")
                    || info.activityInfo.packageName.equals("com.twitter.android"))
                if (info.activityInfo.packageName.equals("com.android.bluetooth")
                        || info.activityInfo.packageName.equals("com.android.nfc")) {
                    iterator.remove();
                } else {
                    resInfoNew.add(info);
                    iterator.remove();
                }
        }
        // The null is added even when no preferred app was found, so the first list is never
        // empty; code that reads its entries must skip the null.
        resInfoNew.add(null);
        twoLists.add(resInfoNew);
        twoLists.add(resInfo);
        return twoLists;
    }

    public static String getShareText(){
        String text = null;
        if (TextUtils.isEmpty(text)) {
            // text starts as null, so this branch always runs, and the result is app_name followed
            // by the fixed promotional text.
            text = FobApp.getAppContext().getResources().getString(R.string.app_name) + "- The safest & fastest VPN proxy service. Unblock any sites! Encrypt network channel! No logs!\nNo configuration! One-tap connection! High-speed Line! No Ads & Totally Free!\nRecommend it to everyone! Try it Now! ";
        }
        return text;
    }

    public static String getStoreLink(){
        String app_link = null;
        if (TextUtils.isEmpty(app_link)) {
            // The running app's package name becomes the id query parameter of the store URL.
            app_link = "https://play.google.com/store/apps/details?id=" + FobApp.getAppContext().getPackageName();
        }
        return app_link;
    }


    public static void shareApp(Activity activity) {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The share text ends in a space, so "Download link:" follows it directly, and then comes
        // the store URL.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText() +"Download link:" + getStoreLink());
        sendIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sendIntent, "Share To"));
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {


    }

    /**
     * 分享到指定包名
     *
     * @param pkgName 包名
     */
    private static void shareToPackage(Context context, String pkgName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        //要分享的包名
        intent.setPackage(pkgName);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
        // resolveActivity returns null when no activity in pkgName accepts this intent, for
        // example when that app is not installed; that case shows the toast instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            //添加分享的内容
            intent.putExtra(Intent.EXTRA_TEXT, getShareText() + getStoreLink());
            context.startActivity(intent);
        } else {
            ToastUtils.show(context, context.getResources().getString(R.string.install_app_tips));
        }
    }


    public static void startShareChooser(List<ResolveInfo> targets, Context context, String chooserTitle, String msg) {
        List<Intent> intents = new ArrayList<>();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        Intent shareIntent;
        for (ResolveInfo resolveInfo : targets) {
            String resolvePackageName = resolveInfo.activityInfo.packageName;
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            // Setting the component makes each intent explicit, so it opens exactly that activity
            // with msg as its text.
            shareIntent.setComponent(new ComponentName(resolvePackageName, resolveInfo.activityInfo.name));
            intents.add(shareIntent);
        }

        // The first target's intent becomes the chooser's main intent, and the rest go in
        // EXTRA_INITIAL_INTENTS ahead of the chooser's own results; for targets [A, B, C], the
        // chooser wraps A and adds B and C. targets must be non-empty, because remove(0) on an
        // empty list throws IndexOutOfBoundsException, and must hold no null, because activityInfo
        // is read from each entry.
        Intent chooserIntent = Intent.createChooser(intents.remove(0), chooserTitle);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[] {}));

        context.startActivity(chooserIntent);
    }
}
