/* Stand-in for the TopOn SDK (com.anythink), which can't be had: the called members only. */
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.expressad.reward.player.ATRewardVideoActivity;

import java.util.Map;

import standin.ads.PlaceholderAdActivity;

/** A load caches one ad, which a show uses up; the reward is granted when its screen closes. */
public class ATRewardVideoAd {
    private final String placementId;
    private ATRewardVideoListener listener;
    private Map<String, Object> localExtra;
    private boolean loading;
    private ATAdInfo ready;

    public ATRewardVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    /**
     * Kept but never read in this stub, whereas TopOn passes these extras on to the ad networks at
     * load.
     */
    public void setLocalExtra(Map<String, Object> localExtra) {
        this.localExtra = localExtra;
    }

    public boolean isAdReady() {
        return ready != null;
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(loading, ready);
    }

    public void load() {
        if (loading || ready != null) return;
        loading = true;
        PlaceholderAdActivity.answer(() -> {
            loading = false;
            ready = new ATAdInfo(placementId);
            if (listener != null) listener.onRewardedVideoAdLoaded();
        });
    }

    public void show(Activity activity) {
        ATAdInfo info = ready;
        if (info == null) return;
        ready = null;
        PlaceholderAdActivity.open(activity, ATRewardVideoActivity.class, new PlaceholderAdActivity.Listener() {
            @Override
            public void onShown() {
                if (listener != null) listener.onRewardedVideoAdPlayStart(info);
            }

            @Override
            public void onClicked() {
                if (listener != null) listener.onRewardedVideoAdPlayClicked(info);
            }

            // Grants onReward on every close, even an early one, while TopOn rewards only once the
            // reward condition is met.
            @Override
            public void onClosed() {
                if (listener == null) return;
                listener.onRewardedVideoAdPlayEnd(info);
                listener.onReward(info);
                listener.onRewardedVideoAdClosed(info);
            }
        });
    }
}
