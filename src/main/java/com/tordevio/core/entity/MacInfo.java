/*
 * Holds the device's Wi-Fi, Ethernet, Bluetooth and combined MAC strings and keeps one instance in
 * a static field. The values are resolved from three stores: a raw "mac" preference parsed by
 * AppUtils, a JSON copy in preferences under "MacInfo", and a JSON file in the storage directory
 * named with the app key. The raw preference wins over the preference JSON, which wins over the
 * file. Whichever copy is chosen is written back to any store that differs, and if none has a
 * non-empty mac, a fresh value is built from the app key and saved to both JSON stores.
 * FobApp.appKey must be set before use, since it is part of the file path and of building.
 */
package com.tordevio.core.entity;

import android.text.TextUtils;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.FileUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PreferenceUtils;

public class MacInfo {
    private static MacInfo macInfo;
    public String wifiMac;
    public String ethernetMac;
    public String bluetoothMac;
    public String mac;

    public MacInfo(String wifiMac, String ethernetMac, String bluetoothMac, String mac) {
        this.wifiMac = wifiMac;
        this.ethernetMac = ethernetMac;
        this.bluetoothMac = bluetoothMac;
        this.mac = mac;
    }

    /**
     * Loads again whenever the cached instance has an empty mac, so one good value can replace an
     * earlier empty result on a later call.
     */
    public static MacInfo getInstance() {
        if (macInfo == null || TextUtils.isEmpty(macInfo.mac)) {
            macInfo = MacInfo.loadMacInfo();
            if (macInfo == null || TextUtils.isEmpty(macInfo.mac)) {
                macInfo =  AppUtils.buildMacInfo(FobApp.appKey);
                saveMacInfo(macInfo);
            }
        }
        return macInfo;
    }

    public static void saveMacInfo(MacInfo macInfo) {
        String data = JsonUtils.toJson(macInfo);
        PreferenceUtils.write(FobApp.getAppContext(), "MacInfo", data);
        // The file path depends on FobApp.appKey, so a different key reads and writes a different
        // file.
        String mounts = FileUtils.getStorageDir(FobApp.getAppContext()) + "/mac" + FobApp.appKey;
        FileUtils.writeFile(data, mounts, false);
    }

    public static MacInfo loadMacInfo() {
        LogUtils.d(MacInfo.class.getSimpleName(), "getCache.....");
        String cachedMac = (String) PreferenceUtils.read(FobApp.getAppContext(), "MacInfo", "");
        String mounts = FileUtils.getStorageDir(FobApp.getAppContext()) + "/mac" + FobApp.appKey;

        String fileMac = FileUtils.readFile(mounts);
        String systemMac = "";
        MacInfo systemMacInfo = MacInfo.readMacInfo();
        boolean shouldUpdateCacheMac = false;
        MacInfo preferenceMacInfo = null;
        MacInfo fileMacInfo = null;

        try {
            preferenceMacInfo = JsonUtils.fromJson(cachedMac, MacInfo.class);
        } catch (Exception ignore) {
        }

        try {
            fileMacInfo = JsonUtils.fromJson(fileMac, MacInfo.class);
        } catch (Exception ignore) {
        }

        MacInfo macInfo = null;
        // A parsed raw "mac" value always wins, even when the JSON copies disagree with it.
        if (systemMacInfo == null) {
            if (preferenceMacInfo != null) {
                macInfo = preferenceMacInfo;
            } else if (fileMacInfo != null) {
                macInfo = fileMacInfo;
            }
        } else {
            macInfo = systemMacInfo;
        }

        // When the chosen value has an empty mac, nothing is synced and it is returned as is;
        // getInstance then builds a new one.
        if (macInfo != null && !TextUtils.isEmpty(macInfo.mac)) {
            systemMac = JsonUtils.toJson(macInfo);

            // A missing file copy never equals the choice, so it is written. Example: with no raw
            // value, a preference copy present and no file, the preference copy is chosen and
            // written to the file, and the flag stays false.
            if (!macInfo.equals(fileMacInfo)) {
                // The flag turns true only when a stored copy existed and differed; a copy that
                // was missing is rewritten without setting it.
                shouldUpdateCacheMac = shouldUpdateCacheMac || fileMacInfo != null;
                FileUtils.writeFile(systemMac, mounts, false);
            }

            if (!macInfo.equals(preferenceMacInfo)) {
                shouldUpdateCacheMac = shouldUpdateCacheMac || preferenceMacInfo != null;
                PreferenceUtils.write(FobApp.getAppContext(), "MacInfo", systemMac);
            }

            MacInfo tempMacInfo = AppUtils.buildMacInfo(FobApp.appKey);
            boolean shouldUpdateTemp = shouldUpdateCacheMac ||  !macInfo.equals(tempMacInfo);
            if (shouldUpdateTemp) {
                JsonUtils.toJson(tempMacInfo);
            }
        }

        return macInfo;
    }

    public static String getCachedMac() {
        String cachedMac = (String) PreferenceUtils.read(FobApp.getAppContext(), "MacInfo", "");
        MacInfo preferenceMacInfo = null;

        try {
            preferenceMacInfo = JsonUtils.fromJson(cachedMac, MacInfo.class);
        } catch (Exception ignore) {
        }

        // Returns the literal string "null" when nothing can be parsed, so callers can print it
        // directly.
        return preferenceMacInfo == null ? "null" : preferenceMacInfo.mac;
    }

    public static String getFileMac() {
        String mounts = FileUtils.getStorageDir(FobApp.getAppContext()) + "/mac" + FobApp.appKey;
        String fileMac = FileUtils.readFile(mounts);
        MacInfo fileMacInfo = null;
        try {
            fileMacInfo = JsonUtils.fromJson(fileMac, MacInfo.class);
        } catch (Exception ignore) {
        }
        return fileMacInfo == null ? "null" : fileMacInfo.mac;
    }

    public static MacInfo readMacInfo() {
        MacInfo macInfo = null;
        // Reads a different key from the JSON copy: the raw string stored under "mac", which
        // AppUtils parses with the app key.
        String mac = (String) PreferenceUtils.read(FobApp.getAppContext(), "mac", "");
        try {
            if (!TextUtils.isEmpty(mac)) {
                macInfo = AppUtils.parseMacInfo(FobApp.appKey, mac);
            }
        } catch (Exception ignore) {
        }

        return macInfo;
    }

    /**
     * Compares all four fields with null-safe equality, so two instances with the same nulls are
     * equal; loadMacInfo relies on this to decide which stores to rewrite.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MacInfo)) return false;

        MacInfo macInfo = (MacInfo) o;

        if (wifiMac != null ? !wifiMac.equals(macInfo.wifiMac) : macInfo.wifiMac != null)
            return false;
        if (ethernetMac != null ? !ethernetMac.equals(macInfo.ethernetMac) : macInfo.ethernetMac != null)
            return false;
        if (bluetoothMac != null ? !bluetoothMac.equals(macInfo.bluetoothMac) : macInfo.bluetoothMac != null)
            return false;
        return mac != null ? mac.equals(macInfo.mac) : macInfo.mac == null;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, combined with the usual multiply-by-31 scheme, so
        // equal objects get equal hashes.
        int result = wifiMac != null ? wifiMac.hashCode() : 0;
        result = 31 * result + (ethernetMac != null ? ethernetMac.hashCode() : 0);
        result = 31 * result + (bluetoothMac != null ? bluetoothMac.hashCode() : 0);
        result = 31 * result + (mac != null ? mac.hashCode() : 0);
        return result;
    }

    /**
     * Extends Throwable directly, so a catch (Exception ...) clause does not catch it.
     */
    public static class MacInfoException extends Throwable {
        public MacInfoException(String msg) {
            super(msg);
        }
    }
}
