package com.github.kr328.clash.common.store;

import android.content.SharedPreferences;

/**
 * Stand-in for the Clash service module's key-value store (outside code).
 */
public class Store {
    private final SharedPreferences preferences;

    public Store(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
