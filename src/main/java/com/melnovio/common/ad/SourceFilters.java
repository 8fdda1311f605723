/*
 * Static predicates over a source's type and ad_type via AdTypes, backing the AdLoader filter
 * constants.
 */
package com.melnovio.common.ad;

import app.ads.AdTypes;
import com.melnovio.network.entity.ad.AdsInfo;

public final class SourceFilters {

    /**
     * Accepts reward-video sources and backs REWARD_VIDEO_FILTER.
     */
    public static boolean isRewardVideoSource(AdsInfo.AdListBean.AdSourceBean source) {
        return AdTypes.isRewardVideo(source.getType(), source.getAd_type());
    }

    public static boolean isInterstitialSource(AdsInfo.AdListBean.AdSourceBean source) {
        return AdTypes.isInterstitial(source.getType(), source.getAd_type());
    }

    /**
     * Accepts every source that AdTypes does not class as native.
     */
    public static boolean isNotBannerSource(AdsInfo.AdListBean.AdSourceBean source) {
        return !AdTypes.isNative(source.getType(), source.getAd_type());
    }

}
