/*
 * Gives a per-device id, preferring the system's ANDROID_ID and falling back to a uuid kept in
 * PreferenceUtils.
 */
package com.tordevio.core.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

public final class DeviceIdUtils {
    private static final String UUID_KEY = "device_uuid";

    private DeviceIdUtils() {
    }

    /**
     * The system's ANDROID_ID, or the app's own uuid where the system gives none.
     */
    public static String getDeviceId(Context context) {
        String androidId = DeviceSecurity.getAndroidId();
        return TextUtils.isEmpty(androidId) ? getUuid(context) : androidId;
    }

    /**
     * A random id made on first use and kept in the preferences.
     */
    public static synchronized String getUuid(Context context) {
        String uuid = (String) PreferenceUtils.read(context, UUID_KEY, "");
        // The method is synchronized so two first calls in one process can't create and store
        // different uuids. The preference file name set in PreferenceUtils decides which stored
        // uuid a process sees.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            PreferenceUtils.write(context, UUID_KEY, uuid);
        }
        return uuid;
    }
}
