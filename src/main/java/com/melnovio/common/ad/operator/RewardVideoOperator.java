/*
 * Manages plain loading for the same "reward_ads_main" placement string as RewardOperator, with
 * the same source mapping: reward_video sources of type admob or topon become AdMob rewarded or
 * TopOn rewarded loaders. It doesn't extend CheckedOperator, so it has no reward-pending gate,
 * block reason or shouldLoadOnCheck override. isActiveLoad always returns true.
 */
package com.melnovio.common.ad.operator;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdLoadManager;
import com.melnovio.common.ad.AdLoader;
import com.melnovio.common.ad.admob.AdMobRewardedAd;
import com.melnovio.common.ad.topon.TopOnRewardedAd;
import com.melnovio.network.entity.ad.AdsInfo;

public class RewardVideoOperator extends AdLoadManager {

    @Override
    protected String getPlace() {
        return "reward_ads_main";
    }

    @Override
    protected AdLoader createLoader(Context context, AdsInfo.AdListBean.AdSourceBean source) {
        AdLoader ad = null;
        LogUtils.i("new  Connect Result Ad type is " + source.getType());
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

}
