/*
 * Stores whether the app crashed last time, as a boolean in preferences under one key, false when
 * unset; the crash handler sets it.
 */
package com.tordevio.core.crash;

import com.tordevio.core.util.PreferenceUtils;

/**
 * 标识是否上次崩溃的类。
 *
 */
public class CrashFlag {

    private static final String LAST_CRASH_KEY = "crashproxy_last_crash";

    public static boolean isLastCrash() {
        return (Boolean) PreferenceUtils.get(LAST_CRASH_KEY, Boolean.FALSE);
    }

    public static void setLastCrash(boolean isLastCrash) {
        PreferenceUtils.putBoolean(LAST_CRASH_KEY, isLastCrash);
    }
}
