/* Stand-in for the TopOn SDK (com.anythink), which can't be had: the called members only. */
package com.anythink.core.api;

import android.content.Context;

import java.util.Map;

import standin.ads.PlaceholderAdActivity;

/** This machine's traffic is not EU traffic; the data level is the SDK's default, personalized (0). */
public class ATSDK {
    public static void initCustomMap(Map<String, Object> customMap) {
    }

    public static void setChannel(String channel) {
    }

    public static void setSubChannel(String subChannel) {
    }

    /**
     * Empty in this stub, while TopOn's init starts the SDK for this app.
     */
    public static void init(Context context, String appId, String appKey) {
    }

    public static void checkIsEuTraffic(Context context, NetTrafficeCallback callback) {
        PlaceholderAdActivity.answer(() -> callback.onResultCallback(false));
    }

    public static int getGDPRDataLevel(Context context) {
        return 0;
    }

    public static void showGdprAuth(Context context) {
    }

    public static boolean isEUTraffic(Context context) {
        return false;
    }
}
