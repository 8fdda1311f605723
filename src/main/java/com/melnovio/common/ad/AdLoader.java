package com.melnovio.common.ad;

import android.widget.FrameLayout;

import com.melnovio.common.ad.api.AdInfo;
import com.melnovio.network.entity.ad.AdsInfo;

/**
 * run() is the load check; BaseAdLoader flags a loader that is not yet loaded as invalid.
 */
public interface AdLoader extends Runnable{

    /**
     * Per SourceFilters, REWARD_VIDEO_FILTER accepts reward-video sources and INTERSTITIAL_FILTER
     * accepts interstitial sources.
     */
    public static final SourceFilter REWARD_VIDEO_FILTER = SourceFilters::isRewardVideoSource;

    public static final SourceFilter INTERSTITIAL_FILTER = SourceFilters::isInterstitialSource;

    public static final SourceFilter NOT_BANNER_FILTER = SourceFilters::isNotBannerSource;

    /**
     * The manager's scans skip null loaders and null sources before calling accept.
     */
    public interface SourceFilter {
        boolean accept(AdsInfo.AdListBean.AdSourceBean source);
    }

    boolean isLoaded();

    void setInvalid(boolean invalid);

    boolean isShowable();

    boolean isInvalid();

    boolean isSplash();

    void close();

    void release();

    void bindSource(AdsInfo.AdListBean.AdSourceBean adSource, FrameLayout container);

    boolean show(String adCat, AdInfo adInfo);

    boolean isLoading();

    boolean tryLoad();

    AdsInfo.AdListBean.AdSourceBean getAdSource();

}
