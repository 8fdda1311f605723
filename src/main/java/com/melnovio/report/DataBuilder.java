/*
 * Collects one report's key/value strings under a store name and a started flag, with every map
 * access guarded by a lock on the builder itself. Subclasses set up the builder, add entries
 * through the put methods, then hand it to TikReport, which reads the map, store and flag to
 * decide whether to upload. takeSnapshot detaches the current entries so a report can be sent
 * while the builder keeps being filled.
 */
package com.melnovio.report;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.DeviceSecurity;
import com.melnovio.utils.DeviceNameHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import model.Copyable;

class DataBuilder implements Copyable, Cloneable {
    private volatile boolean isStart;//是否已经开始统计数据
    private String store;
    private Map<String, String> map = new HashMap<>();
    /**
     * This is the same object the synchronized methods lock, so setStart and isStart share one
     * lock with the map operations.
     */
    private final Object mutex = this;

    public void clear() {
        synchronized (mutex) {
            isStart = false;
            map.clear();
        }
    }

    public void clearData() {
        synchronized (mutex) {
            map.clear();
        }
    }

    public boolean hasDataKey(String key) {
        synchronized (mutex) {
            return map.containsKey(key);
        }
    }

    protected void initSystem() {
        putData("deviceName", DeviceNameHelper.getInstance().getDeviceModel());
        //设备ID
        putData("deviceCode", DeviceNameHelper.getInstance().getDeviceCodename());
        //系统语言
        putData("language", AppUtils.getLanguage());
        //系统版本
        putData("systemVer", String.valueOf(Build.VERSION.SDK_INT));
        String androidId = DeviceSecurity.getAndroidId();
        // An empty Android ID is sent as the text "empty" rather than being left out.
        putData("androidId", TextUtils.isEmpty(androidId) ? "empty" : androidId);
        // The root, adb and emulator keys are written only when the check holds, so a missing key
        // reads as false.
        if (DeviceSecurity.isRooted()) {
            putData("root", String.valueOf(1));
        }
        if (DeviceSecurity.isAdbEnabled()) {
            putData("adb", String.valueOf(1));
        }
        if (DeviceSecurity.isEmulator()) {
            putData("emulator", String.valueOf(1));
        }
    }

    public boolean isDataEmpty() {
        synchronized (mutex) {
            return map.isEmpty();
        }
    }

    public boolean isDataNotEmpty() {
        synchronized (mutex) {
            return !map.isEmpty();
        }
    }

    public void putCommon() {
        synchronized (mutex) {
            TikReport.getInstance().putCommonParams(map);
        }
    }

    public void putData(String key, String value) {
        synchronized (mutex) {
            map.put(key, value);
        }
    }

    public void putDataAll(Map<String, String> inMap) {
        synchronized (mutex) {
            map.putAll(inMap);
        }
    }

    public void putDataAll(Bundle bundle) {
        // An empty bundle returns before the lock is taken. Each value goes through
        // String.valueOf, so a null value is stored as "null" and the number 5 as "5".
        if (bundle.isEmpty()) {
            return;
        }
        synchronized (mutex) {
            for (String key : bundle.keySet()) {
                map.put(key, String.valueOf(bundle.get(key)));
            }
        }
    }

    public synchronized void setStart(boolean start) {
        isStart = start;
    }

    /**
     * Returns a new plain DataBuilder whatever this object's class is, carrying over the flag, the
     * store and the current entries.
     */
    public DataBuilder takeSnapshot() {
        DataBuilder dataBuilder = new DataBuilder();
        dataBuilder.isStart = isStart;
        dataBuilder.store = store;
        synchronized (mutex) {
            if (map.isEmpty()) {
                // An empty map becomes a read-only empty map, which TikReport rejects as having no
                // data.
                dataBuilder.map = Collections.emptyMap();
            } else {
                // The snapshot takes over the existing map and this builder continues on a fresh
                // copy, so later puts here do not reach the snapshot.
                dataBuilder.map = map;
                map = new HashMap<>();
                map.putAll(dataBuilder.map);
            }
        }
        return dataBuilder;
    }

    @Override
    public DataBuilder clone() {
        DataBuilder dataBuilder = null;
        try {
            // Object.clone is shallow, so the clone shares this builder's map. The class is
            // Cloneable, and null is returned only if cloning throws.
            dataBuilder = (DataBuilder) super.clone();
        } catch (CloneNotSupportedException e) {
            LogUtils.w("CloneNotSupportedException => " + e);
        }
        return dataBuilder;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public synchronized boolean isStart() {
        return isStart;
    }
}
