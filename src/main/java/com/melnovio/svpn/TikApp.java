package com.melnovio.svpn;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tordevio.core.log.LogUtils;
import com.melnovio.core.BaseApp;

/**
 * The application: the app's settings for the base are the manifest's meta-data.
 */
public class TikApp extends BaseApp {

    @Override
    protected void configure(Bundle bundle) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                bundle.putAll(info.metaData);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("read meta-data fail => " + e);
        }
    }

    @Override
    protected String getChannel() {
        return "google";
    }

    @Override
    protected String getAppKey() {
        return "svpn";
    }
}
