/*
 * Formats a string resource with arguments through the application context.
 */
package com.tordevio.core.util;

import com.tordevio.core.FobApp;

public final class ResUtils {
    private ResUtils() {
    }

    public static String getString(int resId, Object... args) {
        return FobApp.getAppContext().getString(resId, args);
    }
}
