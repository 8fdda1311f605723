/* Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk), which can't be had: the called members only. */
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.activity.TTFullScreenExpressVideoActivity;

import standin.ads.PlaceholderAdActivity;

public class PAGInterstitialAd {
    private PAGInterstitialAdInteractionListener listener;

    private PAGInterstitialAd() {
    }

    public static void loadAd(String codeId, PAGInterstitialRequest request, PAGInterstitialAdLoadCallback callback) {
        // Every load succeeds here, whatever the code id; Pangle can answer through onError, for
        // instance when no ad fills.
        PlaceholderAdActivity.answer(() -> callback.onAdLoaded(new PAGInterstitialAd()));
    }

    public void setAdInteractionListener(PAGInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        PAGInterstitialAdInteractionListener interactionListener = listener;
        PlaceholderAdActivity.open(activity, TTFullScreenExpressVideoActivity.class, new PlaceholderAdActivity.Listener() {
            @Override
            public void onShown() {
                if (interactionListener != null) interactionListener.onAdShowed();
            }

            @Override
            public void onClicked() {
                if (interactionListener != null) interactionListener.onAdClicked();
            }

            @Override
            public void onClosed() {
                if (interactionListener != null) interactionListener.onAdDismissed();
            }
        });
    }
}
