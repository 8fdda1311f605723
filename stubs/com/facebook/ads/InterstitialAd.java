/* Stand-in for the Meta Audience Network SDK (com.facebook.ads), which can't be had: the called members only. */
package com.facebook.ads;

import android.app.Activity;
import android.content.Context;

import standin.ads.PlaceholderAdActivity;

/**
 * A load answers on the main looper: loaded, or an error while the SDK is not started. show()
 * opens AudienceNetworkActivity from the constructor's context (an Activity), once per load.
 */
public class InterstitialAd implements Ad {
    private final Context context;
    private InterstitialAdListener listener;
    private boolean loaded;

    /**
     * The placement id is ignored here; the real SDK requests the ad for it.
     */
    public InterstitialAd(Context context, String placementId) {
        this.context = context;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        PlaceholderAdActivity.answer(() -> {
            if (!AudienceNetworkAds.initialized) {
                listener.onError(this, new AdError(AdError.INTERNAL_ERROR_CODE, "Audience Network SDK is not initialized"));
                return;
            }
            // Once started, every load succeeds here; the real SDK can also fail, as with no fill.
            loaded = true;
            listener.onAdLoaded(this);
        });
    }

    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        InterstitialAdListener l = listener;
        PlaceholderAdActivity.open((Activity) context, AudienceNetworkActivity.class, new PlaceholderAdActivity.Listener() {
            @Override
            public void onShown() {
                l.onInterstitialDisplayed(InterstitialAd.this);
                l.onLoggingImpression(InterstitialAd.this);
            }

            @Override
            public void onClicked() {
                l.onAdClicked(InterstitialAd.this);
            }

            @Override
            public void onClosed() {
                l.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        return true;
    }

    public static class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener);
        }
    }

    public static class InterstitialLoadAdConfig {
        final InterstitialAdListener listener;

        InterstitialLoadAdConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }
}
