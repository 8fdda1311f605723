/*
 * Every level goes to android.util.Log, but debug output is dropped unless LogManager's switch is
 * on, while info, warn and error always print. The short forms use the "Tik" tag. The formatted
 * warn and error forms also pass a trailing Throwable argument to Log, so its stack trace is
 * printed.
 */
package com.tordevio.core.log;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.util.Locale;

/**
 * Thin wrapper over android.util.Log. A tag may be any object: a String is used as is, another
 * object gives its class's simple name. The three-argument forms format with String.format.
 */
public final class LogUtils {
    private static final String DEFAULT_TAG = "Tik";

    private LogUtils() {
    }

    /**
     * A null tag gives "Tik", and an object such as an activity gives its class name, for example
     * "SettingActivity".
     */
    private static String tag(Object tag) {
        if (tag == null) {
            return DEFAULT_TAG;
        }
        return tag instanceof String ? (String) tag : tag.getClass().getSimpleName();
    }

    /**
     * A pattern that doesn't match its arguments throws inside String.format, so the raw pattern
     * is logged instead of failing the caller. Locale.US keeps digits and decimal points the same
     * on every device.
     */
    private static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            return fmt;
        }
        try {
            return String.format(Locale.US, fmt, args);
        } catch (Exception e) {
            return fmt;
        }
    }

    private static Throwable lastThrowable(Object... args) {
        // Only the last argument is checked, and it still takes part in formatting: w(tag, "failed
        // %s", e) logs "failed " plus e's text, then the stack trace.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(Object tag, String msg) {
        // Every d overload, including dFormat, ends here and obeys the switch. The formatted form
        // still builds its string before this check.
        if (LogManager.isDebug()) {
            Log.d(tag(tag), String.valueOf(msg));
        }
    }

    public static void d(Object tag, String fmt, Object... args) {
        d(tag, format(fmt, args));
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(Object tag, String msg) {
        Log.i(tag(tag), String.valueOf(msg));
    }

    public static void i(Object tag, String fmt, Object... args) {
        i(tag, format(fmt, args));
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void w(Object tag, String msg) {
        Log.w(tag(tag), String.valueOf(msg));
    }

    public static void w(Object tag, String fmt, Object... args) {
        Log.w(tag(tag), format(fmt, args), lastThrowable(args));
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(Object tag, String msg) {
        Log.e(tag(tag), String.valueOf(msg));
    }

    public static void e(Object tag, Throwable tr) {
        Log.e(tag(tag), String.valueOf(tr), tr);
    }

    public static void e(Throwable tr, String msg) {
        Log.e(DEFAULT_TAG, String.valueOf(msg), tr);
    }

    public static void e(Object tag, String fmt, Object... args) {
        Log.e(tag(tag), format(fmt, args), lastThrowable(args));
    }

    /**
     * Logs at debug level; with pretty set, a JSON message is indented first.
     */
    public static void dFormat(String tag, String msg, boolean pretty) {
        d(tag, pretty ? prettyJson(msg) : msg);
    }

    public static void iFormat(String tag, String msg, boolean pretty) {
        i(tag, pretty ? prettyJson(msg) : msg);
    }

    private static String prettyJson(String msg) {
        // A null or non-JSON message is returned unchanged. Input that starts like JSON but fails
        // to parse is also returned as given.
        String s = msg == null ? "" : msg.trim();
        if (!s.startsWith("{") && !s.startsWith("[")) {
            return msg;
        }
        try {
            return new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(s));
        } catch (Exception e) {
            return msg;
        }
    }

    public static void uncaughtException(Throwable tr) {
        Log.e(DEFAULT_TAG, "uncaughtException", tr);
    }
}
