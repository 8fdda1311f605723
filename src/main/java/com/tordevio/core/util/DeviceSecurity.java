/*
 * Reads device facts from the system settings and build properties: the ANDROID_ID, root and
 * emulator heuristics, and whether USB debugging is on. Each check returns a best guess.
 */
package com.tordevio.core.util;

import android.os.Build;
import android.provider.Settings;

import com.tordevio.core.FobApp;

import java.io.File;

public final class DeviceSecurity {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/su/bin/su"};

    private DeviceSecurity() {
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(FobApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isRooted() {
        // Reports rooted when the build is signed with test keys or any listed su path exists. A
        // false result only means none of these were seen.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAdbEnabled() {
        // A missing setting reads as 0, that is, off.
        return Settings.Global.getInt(FobApp.getAppContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }

    public static boolean isEmulator() {
        // String.valueOf turns a null build field into "null", so the string checks never throw.
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || String.valueOf(Build.MODEL).contains("Emulator")
                || String.valueOf(Build.MODEL).contains("Android SDK built for")
                || String.valueOf(Build.HARDWARE).contains("goldfish")
                || String.valueOf(Build.HARDWARE).contains("ranchu")
                || String.valueOf(Build.PRODUCT).contains("sdk");
    }
}
