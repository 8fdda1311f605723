/*
 * Wraps the Clash ServiceStore and a preference-backed Store, both built from the same Context.
 * The selected profile name is kept under "selected-profile-name" and reads back as an empty
 * string until it is first set.
 */
package com.melnovio.vpn.clash;

import android.content.Context;

import com.tordevio.core.FobApp;
import com.github.kr328.clash.common.store.Store;
import com.github.kr328.clash.service.PreferenceProvider;
import com.github.kr328.clash.service.store.ServiceStore;

public class ProfileStore {

    public static ProfileStore instance;
    private final ServiceStore serviceStore;
    private final Store preferenceStore;

    public ProfileStore(Context context) {
        serviceStore = new ServiceStore(context);
        preferenceStore = new Store(PreferenceProvider.createSharedPreferencesFromContext(context));
    }

    public String getSelectedProfileName() {
        return preferenceStore.getString("selected-profile-name", "");
    }

    public ServiceStore getServiceStore() {
        return serviceStore;
    }

    public void setSelectedProfileName(String name) {
        preferenceStore.putString("selected-profile-name", name);
    }

    /**
     * Builds the shared store lazily from the application context, and checks for null again
     * inside the class lock so callers that pass the first check together do not each build one.
     */
    public static ProfileStore getInstance() {
        if (instance == null) {
            synchronized (ProfileStore.class) {
                if (instance == null) {
                    instance = new ProfileStore(FobApp.getAppContext());
                }
            }
        }
        return instance;
    }
}
