/*
 * All reads and writes go through prefs, which opens the file named by the current preferenceName.
 * It uses the given context, or the application context when that is null. read and put pick the
 * SharedPreferences method from the runtime type of the default or value. Anything that is not a
 * boolean, long, int or float is stored as its String.valueOf text.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordevio.core.FobApp;

/**
 * Key-value settings in one SharedPreferences file. The file name can be switched, which a
 * secondary process does so that it keeps its own values. The type of a value read follows the
 * type of the default passed in.
 */
public final class PreferenceUtils {
    /**
     * volatile so a name set at process start is seen by later calls on any thread. Calls made
     * before the switch use "share_data".
     */
    private static volatile String preferenceName = "share_data";

    private PreferenceUtils() {
    }

    public static void setPreferenceName(String name) {
        preferenceName = name;
    }

    private static SharedPreferences prefs(Context context) {
        Context ctx = context != null ? context : FobApp.getAppContext();
        return ctx.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T def) {
        // The cast is unchecked, so a Double default reads back as a String and fails with
        // ClassCastException where the caller uses it as T.
        return (T) read(null, key, def);
    }

    public static Object read(Context context, String key, Object def) {
        SharedPreferences sp = prefs(context);
        // A stored value must have the same type as the default: SharedPreferences throws
        // ClassCastException when, for example, an int stored by put is read with a Long default.
        if (def instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) def);
        } else if (def instanceof Long) {
            return sp.getLong(key, (Long) def);
        } else if (def instanceof Integer) {
            return sp.getInt(key, (Integer) def);
        } else if (def instanceof Float) {
            return sp.getFloat(key, (Float) def);
        }
        return sp.getString(key, def == null ? null : String.valueOf(def));
    }

    public static String getString(String key, String def) {
        return prefs(null).getString(key, def);
    }

    public static void put(String key, Object value) {
        put(null, key, value);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        // apply writes to disk in the background, so the call returns before the file is saved.
        editor.apply();
    }

    public static void write(Context context, String key, String value) {
        put(context, key, value);
    }

    public static void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public static void putLong(String key, long value) {
        put(key, value);
    }

    public static void putString(String key, String value) {
        put(key, value);
    }
}
