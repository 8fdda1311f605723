/*
 * Decides whether an ad show should be blocked, returning true to block. A trial session blocks
 * first, then a false AdManager.canShowAds. After that the reward types are blocked by the user's
 * video-ad cap and all other types by the click limit.
 */
package com.melnovio.common.ad.patch;

import android.content.Context;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdManager;
import com.melnovio.network.UserSession2;

/**
 * 用于检查广告的展示是否应该被阻止。
 * <p>
 * 这个类实现了AdShowCheck接口，提供了定制化的广告展示控制逻辑。
 * 它不仅检查广告是否可以展示，还考虑了视频广告的特殊情况。
 */
public class AdShowBlocker implements AdShowCheck {
    private static final String TAG = "b"; // 日志标签
    /**
     * Shared instance; the class has no state, so one object serves every caller.
     */
    public static final AdShowCheck INSTANCE = new AdShowBlocker(); // 共享实例

    public AdShowBlocker() {
    }

    @Override
    public boolean shouldBlockAd(Context context, String type) {
        if (UserSession2.getInstance().isTrial()) {
            LogUtils.i(TAG, "vip");
            return true;
        }

        if (!AdManager.getInstance().canShowAds()) {
            LogUtils.i(TAG, "connect load");
            return true;
        }

        // Reward types are checked against the video-ad cap only and are never blocked by the
        // click limit.
        if ("reward_ads_main".equals(type) || "reward_ads_main".equals(type) || "reward_Interstitial_main".equals(type)) {
            // getUserInfo must be non-null here, as it is dereferenced without a check.
            if (UserSession2.getInstance().getUserInfo().is_video_ads_max) {
                LogUtils.i(TAG, "video ad max");
                return true;
            }
        } else if (AdManager.getInstance().isOverClickLimit()) {
            LogUtils.i(TAG, "over clicks");
            return true;
        }
        return false;
    }
}
