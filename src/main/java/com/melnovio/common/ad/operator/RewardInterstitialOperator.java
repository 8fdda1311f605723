/*
 * Manages checked loading for the "reward_Interstitial_main" placement. It creates AdMob rewarded
 * interstitial or TopOn rewarded loaders only for ad type reward_Interstitial, compared
 * case-insensitively. A reward counts as pending while any loader of either class is loading or
 * loaded, which makes loadIfIdle skip loading. shouldLoadOnCheck is false, and getBlockReason
 * reports a message when the session user info flags the video-ad maximum.
 */
package com.melnovio.common.ad.operator;

import android.content.Context;

import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdLoader;
import com.melnovio.common.ad.admob.AdMobRewardedInterstitialAd;
import com.melnovio.common.ad.topon.TopOnRewardedAd;
import com.melnovio.network.UserSession2;
import com.melnovio.network.entity.ad.AdsInfo;

public class RewardInterstitialOperator extends CheckedOperator{

    @Override
    protected String getPlace() {
        return "reward_Interstitial_main";
    }

    @Override
    protected AdLoader createLoader(Context context, AdsInfo.AdListBean.AdSourceBean source) {
        AdLoader ad = null;
        LogUtils.i("new  Reward Ad type is " + source.getType());
        if ("admob".equalsIgnoreCase(source.getType())) {
            if ("reward_Interstitial".equalsIgnoreCase(source.getAd_type())) {
                ad = new AdMobRewardedInterstitialAd(context, getPlace(), this);
            }
        } else if ("topon".equalsIgnoreCase(source.getType())) {
            if ("reward_Interstitial".equalsIgnoreCase(source.getAd_type())) {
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
        // TopOn sources here create TopOnRewardedAd, the same class RewardOperator uses, so the
        // second check covers them.
        return hasAdOfType(AdMobRewardedInterstitialAd.class)||hasAdOfType(TopOnRewardedAd.class);
    }

    @Override
    protected boolean shouldLoadOnCheck() {
        return false;
    }

    @Override
    @Nullable
    protected String getBlockReason() {
        // Reads the user info from the session on every call, so the result follows the latest
        // session state.
        boolean isMaxAd = UserSession2.getInstance().getUserInfo().is_video_ads_max;
        if (isMaxAd) {
            return "reward[inter] ad reach max";
        }
        return null;
    }
}
