/*
 * Manages ad loading for the "back_home" placement by choosing a loader for each configured
 * source. createLoader maps a source's network type and ad type to an interstitial loader. For
 * facebook it uses the factory loader whatever the ad type. Unrecognized combinations yield null,
 * and isActiveLoad always returns true.
 */
package com.melnovio.common.ad.operator;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdLoadManager;
import com.melnovio.common.ad.AdLoader;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.admob.AdMobInterstitialAd;
import com.melnovio.common.ad.pangle.PangleInterstitialAd;
import com.melnovio.common.ad.topon.TopOnInterstitialAd;
import com.melnovio.network.entity.ad.AdsInfo;

import facebookad.FacebookAdFactory;

public class BackHomeOperator extends AdLoadManager {

    @Override
    protected String getPlace() {
        return "back_home";
    }

    @Override
    protected AdLoader createLoader(Context context, AdsInfo.AdListBean.AdSourceBean source) {
        AdLoader impl = null;
        LogUtils.i("new  Splash Ad type is " + source.getType());
        if ("facebook".equalsIgnoreCase(source.getType())) {
            impl = FacebookAdFactory.create(context, getPlace(), this);
        }else if ("pangle".equalsIgnoreCase(source.getType())&&AdManager.getInstance().hasPangleId()) {
            if("interstitial".equalsIgnoreCase(source.getAd_type())){
                impl= new PangleInterstitialAd(context, getPlace(), this);
            }
        }else if ("topon".equalsIgnoreCase(source.getType())){
            if("interstitial".equalsIgnoreCase(source.getAd_type())){
                impl =  new TopOnInterstitialAd(context, getPlace(), this);
            }
        }
        else {
            if("interstitial".equalsIgnoreCase(source.getAd_type())){
                impl = new AdMobInterstitialAd(context, getPlace(), this);
            }
        }

        return impl;
    }

    @Override
    protected boolean isActiveLoad() {
        return true;
    }
}
