package com.github.kr328.clash.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the Clash service module's settings provider (outside code): its settings file.
 */
public final class PreferenceProvider {
    private PreferenceProvider() {
    }

    public static SharedPreferences createSharedPreferencesFromContext(Context context) {
        return context.getSharedPreferences("clash_service", Context.MODE_PRIVATE);
    }
}
