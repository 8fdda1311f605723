/*
 * Records the main activity class and the app's files and native library directories in static
 * fields; init must run before any code reads Constants.Path, such as the protect-socket thread
 * building its path.
 */
package com.dralarex.shadowsocks;

import android.app.Application;

/**
 * Entry point of the Shadowsocks SDK: remembers the app's screens and its file locations.
 */
public final class FobSs {
    /**
     * Opened by the service when VPN consent is missing.
     */
    public static Class<?> sMainCls;

    private FobSs() {
    }

    public static void init(Application application, Class<?> mainCls, Class<?> splashCls) {
        sMainCls = mainCls;
        Constants.Path.BASE = application.getFilesDir().getAbsolutePath();
        Constants.Path.EXE = application.getApplicationInfo().nativeLibraryDir;
    }
}
