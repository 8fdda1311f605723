/*
 * Every method logs under the single tag Logger; warn appends the throwable's toString to the
 * message, so only that text is logged, not a stack trace.
 */
package log;

import com.tordevio.core.log.LogUtils;

/**
 * Logger of the Kotlin helpers and the Clash service glue; it logs through LogUtils.
 */
public final class Logger {
    private static final String TAG = "Logger";

    private Logger() {
    }

    public static void w(String msg) {
        LogUtils.w(TAG, msg);
    }

    public static void info(String msg) {
        LogUtils.i(TAG, msg);
    }

    public static void error(String msg) {
        LogUtils.e(TAG, msg);
    }

    public static void warn(String msg, Throwable tr) {
        LogUtils.w(TAG, msg + ": " + tr);
    }
}
