/*
 * All three methods end in System.currentTimeMillis, so they always agree and follow any change
 * the user makes to the device clock.
 */
package com.tordevio.core.util;

/**
 * The wall clock in milliseconds, under the names the callers use.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return now();
    }

    public static long getCurrentTime() {
        return now();
    }
}
