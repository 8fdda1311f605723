package com.github.kr328.clash.service.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.github.kr328.clash.service.PreferenceProvider;
import com.github.kr328.clash.service.model.AccessControlMode;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Clash service module's settings (outside code): what the app sets before a
 * start, read by the service when it starts.
 */
public class ServiceStore {
    private final SharedPreferences preferences;

    public ServiceStore(Context context) {
        preferences = PreferenceProvider.createSharedPreferencesFromContext(context);
    }

    public void setBypassPrivateNetwork(boolean value) {
        preferences.edit().putBoolean("bypass_private_network", value).apply();
    }

    public void setAccessControlMode(AccessControlMode mode) {
        preferences.edit().putString("access_control_mode", mode.name()).apply();
    }

    public void setAccessControlPackages(Set<String> packages) {
        preferences.edit().putStringSet("access_control_packages", new HashSet<>(packages)).apply();
    }

    public void setActiveProfile(UUID uuid) {
        preferences.edit().putString("active_profile", uuid.toString()).apply();
    }

    public UUID getActiveProfile() {
        String uuid = preferences.getString("active_profile", null);
        return uuid == null ? null : UUID.fromString(uuid);
    }

    public void setAppName(String name) {
        preferences.edit().putString("app_name", name).apply();
    }
}
