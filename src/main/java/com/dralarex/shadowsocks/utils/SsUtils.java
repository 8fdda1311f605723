/*
 * Wraps the API level check for Android 5.0 and later.
 */
package com.dralarex.shadowsocks.utils;

import android.os.Build;

public final class SsUtils {
    private SsUtils() {
    }

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
