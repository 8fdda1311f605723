/*
 * Manages loading for the "connect_result" placement and creates only AdMob native view loaders,
 * for sources with type admob and ad type native; other sources give null. setContainer attaches
 * every AdMobLegacyAd currently in adLoaders to the given layout. It therefore affects only
 * loaders that exist when it is called.
 */
package com.melnovio.common.ad.operator;

import android.content.Context;
import android.widget.FrameLayout;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdLoadManager;
import com.melnovio.common.ad.AdLoader;
import com.melnovio.common.ad.admob.AdMobLegacyAd;
import com.melnovio.network.entity.ad.AdsInfo;

public class ConnectResultOperator extends AdLoadManager {

    public void setContainer(FrameLayout container) {
        for (AdLoader ad : adLoaders) {
            if (ad instanceof AdMobLegacyAd) {
                ((AdMobLegacyAd) ad).attachToLayout(container);
            }
        }
    }

    @Override
    protected AdLoader createLoader(Context context, AdsInfo.AdListBean.AdSourceBean source) {
        AdLoader ad = null;
        LogUtils.i("new  Connect Result Ad type is " + source.getType());
        if ("admob".equalsIgnoreCase(source.getType())) {
            if ("native".equalsIgnoreCase(source.getAd_type())) {
                // The native view loader is built on the application context, not on the context
                // passed in.
                ad = AdMobLegacyAd.createAdView(FobApp.getAppContext(), getPlace(), this);
            }
        }
        return ad;
    }

    @Override
    protected String getPlace() {
        return "connect_result";
    }
}
