/*
 * Static helpers for device, app and network facts. Several read the application context through
 * FobApp.getAppContext, so that context must be set first. On the device-id path, buildMacInfo
 * hashes ANDROID_ID (or a random uuid) with the app key through md5. parseMacInfo rebuilds a
 * MacInfo from an id already stored as text.
 */
package com.tordevio.core.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.entity.MacInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class AppUtils {
    private AppUtils() {
    }

    /**
     * The name of the process with this pid; never null ("" when it can't be found).
     */
    public static String getProcessName(int pid) {
        // Each lookup step tolerates a null result, so a missing context or service falls through
        // to the fallback rather than throwing.
        Context context = FobApp.getAppContext();
        ActivityManager am = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid && info.processName != null) {
                    return info.processName;
                }
            }
        }
        // Application.getProcessName exists from API 28 and only names the calling process, hence
        // the pid check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pid == android.os.Process.myPid()) {
            String name = Application.getProcessName();
            if (name != null) {
                return name;
            }
        }
        return "";
    }

    public static String getChannel() {
        return FobApp.channel;
    }

    public static String getAppPackageName() {
        return FobApp.getAppContext().getPackageName();
    }

    public static String getBundleId() {
        return getAppPackageName();
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 2.625 is
        // 7.875, plus 0.5 is 8.375, giving 8 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Hardware addresses can't be read on current Android, so the device id is derived from the
     * system's ANDROID_ID and the app key (a random one where the system gives none). The result
     * is kept by MacInfo, which makes it stable across restarts.
     */
    public static MacInfo buildMacInfo(String appKey) {
        String androidId = DeviceSecurity.getAndroidId();
        String seed = TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString() : androidId;
        // Only the last constructor argument carries the hash. The same ANDROID_ID and app key
        // always give the same 32-character hex string.
        return new MacInfo("", "", "", md5(seed + appKey));
    }

    /**
     * Builds the MacInfo of a device id stored as text; throws when there is none.
     */
    public static MacInfo parseMacInfo(String appKey, String mac) {
        if (TextUtils.isEmpty(mac)) {
            throw new IllegalArgumentException("no mac for " + appKey);
        }
        // Surrounding whitespace is trimmed, so an id read back with a trailing newline still
        // matches.
        return new MacInfo("", "", "", mac.trim());
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Formatter treats a negative byte as unsigned, so -1 becomes "ff" and each byte
                // gives exactly two lowercase digits.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // If MD5 is unavailable, the unhashed input is returned, so the id is then not a hex
            // digest.
            return s;
        }
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        // Never null: a missing package or version name gives "".
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getHardware() {
        return Build.HARDWARE;
    }

    public static String getOsBrand() {
        return Build.BRAND;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * "wifi", "mobile", "ethernet", "vpn", "other" or "none".
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Transports are tested in a fixed order, so a network reporting both wifi and vpn gives
        // "wifi". "none" means no capabilities were found for the active network.
        if (caps == null) {
            return "none";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "mobile";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return "vpn";
        }
        return "other";
    }

    /**
     * The language of the current locale, e.g. "en".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The system's language tag, e.g. "en-US", whatever the app's own locale is.
     */
    public static String getSystemLanguage() {
        // Resources.getSystem is not affected by the per-app locale that ContextUtils applies.
        return android.content.res.Resources.getSystem().getConfiguration().getLocales().get(0).toLanguageTag();
    }

    /**
     * Below Lollipop, binding sockets to a network is not available to apps.
     */
    public static boolean isApiRestricted() {
        // Always the opposite of supportsModernTls, since both compare against the same API level.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * TLS 1.2 is on by default from Lollipop (API 21).
     */
    public static boolean supportsModernTls() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
