/* Stand-in for the TopOn SDK (com.anythink), which can't be had: the called members only. */
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.basead.ui.ATPortraitActivity;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;

import standin.ads.PlaceholderAdActivity;

/** A load caches one ad, which a show uses up. */
public class ATInterstitial {
    private final String placementId;
    private ATInterstitialListener listener;
    private boolean loading;
    private ATAdInfo ready;

    public ATInterstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean isAdReady() {
        return ready != null;
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(loading, ready);
    }

    /**
     * Always succeeds in this stub and never calls onInterstitialAdLoadFail, which TopOn sends
     * when no ad fills.
     */
    public void load() {
        if (loading || ready != null) return;
        loading = true;
        PlaceholderAdActivity.answer(() -> {
            loading = false;
            ready = new ATAdInfo(placementId);
            if (listener != null) listener.onInterstitialAdLoaded();
        });
    }

    public void show(Activity activity) {
        ATAdInfo info = ready;
        if (info == null) return;
        ready = null;
        PlaceholderAdActivity.open(activity, ATPortraitActivity.class, new PlaceholderAdActivity.Listener() {
            @Override
            public void onShown() {
                if (listener != null) listener.onInterstitialAdShow(info);
            }

            @Override
            public void onClicked() {
                if (listener != null) listener.onInterstitialAdClicked(info);
            }

            @Override
            public void onClosed() {
                if (listener != null) listener.onInterstitialAdClose(info);
            }
        });
    }
}
