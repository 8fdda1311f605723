/*
 * Keeps one lazily created, process-wide holder for device details that the DeviceName library
 * fetches asynchronously. requestDeviceInfo starts the lookup, and its callback stores the result.
 * Until that callback runs, or if it delivers no info, both getters return the empty string.
 */
package com.melnovio.utils;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.jaredrummler.android.device.DeviceName;

public class DeviceNameHelper {

    private volatile static DeviceNameHelper instance;

    private DeviceName.DeviceInfo deviceInfo;

    public static DeviceNameHelper getInstance() {
        // Double-checked locking works here because the volatile field lets the unsynchronized
        // first check see a fully built instance.
        if (null == instance) {
            synchronized (DeviceNameHelper.class) {
                if (null == instance) {
                    instance = new DeviceNameHelper();
                }
            }
        }
        return instance;
    }

    private DeviceNameHelper() {
    }

    /**
     * 获取设备代号
     */
    public String getDeviceCodename() {
        return deviceInfo != null ? deviceInfo.codename : "";
    }

    /**
     * 获取设备型号
     */
    public String getDeviceModel() {
        return deviceInfo != null ? deviceInfo.getName() : "";
    }

    /**
     * 请求获取设备信息
     */
    public void requestDeviceInfo(Context context) {
        DeviceName.init(context);
        DeviceName.with(context).request(new DeviceName.Callback() {
            @Override
            public void onFinished(DeviceName.DeviceInfo deviceInfo, Exception e) {
                if (e != null) {
                    LogUtils.w("request DeviceName = " + e);
                }
                // The info is stored whether or not an exception is reported.
                DeviceNameHelper.this.deviceInfo = deviceInfo;
            }
        });
    }

}
