/*
 * Manages checked loading for rewarded video. Only sources with ad type reward_video become AdMob
 * rewarded or TopOn rewarded loaders, and other sources yield null. isRewardPending is true while
 * a loader of either class is loading or loaded, which makes loadIfIdle skip loading.
 * shouldLoadOnCheck is false, and getBlockReason returns a message once the user info's video-ad
 * maximum flag is set, or null otherwise.
 */
package com.melnovio.common.ad.operator;

import android.content.Context;

import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdLoader;
import com.melnovio.common.ad.admob.AdMobRewardedAd;
import com.melnovio.common.ad.topon.TopOnRewardedAd;
import com.melnovio.network.UserSession2;
import com.melnovio.network.entity.ad.AdsInfo;

/**
 * Rewarded video placement, shared as "reward_ads_main" with RewardVideoOperator.
 */
public class RewardOperator extends CheckedOperator{

    @Override
    protected String getPlace() {
        return "reward_ads_main";
    }

    @Override
    protected AdLoader createLoader(Context context, AdsInfo.AdListBean.AdSourceBean source) {
        AdLoader ad = null;
        LogUtils.i("new  Reward Ad type is " + source.getType());
        if ("admob".equalsIgnoreCase(source.getType())) {
            if ("reward_video".equalsIgnoreCase(source.getAd_type())) {
                ad = new AdMobRewardedAd(context, getPlace(), this);
            }
        } else if ("topon".equalsIgnoreCase(source.getType())) {
            if ("reward_video".equalsIgnoreCase(source.getAd_type())) {
                ad = new TopOnRewardedAd(context, getPlace(), this);
            }
        }
        return ad;
    }

    @Override
    protected boolean isActiveLoad() {
        return true;
    }



    @Override
    public boolean isRewardPending() {
        // Loading counts as pending: a TopOn loader that is still fetching makes this true.
        return hasAdOfType(AdMobRewardedAd.class)||hasAdOfType(TopOnRewardedAd.class);
    }

    @Override
    protected boolean shouldLoadOnCheck() {
        return false;
    }

    @Override
    @Nullable
    protected String getBlockReason() {
        // RewardInterstitialOperator blocks on this same flag; only the message text differs.
        boolean isMaxAd = UserSession2.getInstance().getUserInfo().is_video_ads_max;
        if (isMaxAd) {
            return "reward[video] ad reach max";
        }
        return null;
    }
}
