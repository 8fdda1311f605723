/*
 * Holds the process-wide switch that LogUtils.d reads before each debug line. init only writes one
 * info line naming the package and the switch's current value.
 */
package com.tordevio.core.log;

import android.content.Context;
import android.util.Log;

/**
 * Logging configuration: debug-level output is on only after setDebug(true). Output goes straight
 * to android.util.Log, so flush has nothing buffered to write.
 */
public final class LogManager {
    /**
     * volatile so a change made on one thread is seen by logging on other threads without locking.
     */
    private static volatile boolean debug;

    private LogManager() {
    }

    public static void setDebug(boolean debug) {
        LogManager.debug = debug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void init(Context context) {
        Log.i("LogManager", "init " + context.getPackageName() + ", debug = " + debug);
    }

    public static void flush() {
    }
}
