/*
 * Manages loading for the "home_banner" placement, where only sources with type admob and ad type
 * native become AdMob native view loaders, and others yield null. prepare delegates to checkLoad.
 * isLoaded is true once firstLoadedAd returns a loader.
 */
package com.melnovio.common.ad.operator;

import android.content.Context;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdLoadManager;
import com.melnovio.common.ad.AdLoader;
import com.melnovio.common.ad.admob.AdMobLegacyAd;
import com.melnovio.network.entity.ad.AdsInfo;

public class HomeBannerOperator extends AdLoadManager {


    @Override
    protected String getPlace() {
        return "home_banner";
    }

    @Override
    protected AdLoader createLoader(Context context, AdsInfo.AdListBean.AdSourceBean source) {
        AdLoader impl = null;
        LogUtils.i("new  Connect Result Ad type is " + source.getType());
        if ("admob".equalsIgnoreCase(source.getType()) &&
                "native".equalsIgnoreCase(source.getAd_type())) {

            impl = AdMobLegacyAd.createAdView(FobApp.getAppContext(), getPlace(), this);
        }
        return impl;
    }

    public void prepare() {
        checkLoad();
    }

    public boolean isLoaded() {
        return firstLoadedAd() != null;
    }
}
