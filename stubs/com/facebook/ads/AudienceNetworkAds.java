/* Stand-in for the Meta Audience Network SDK (com.facebook.ads), which can't be had: the called members only. */
package com.facebook.ads;

import android.content.Context;

import standin.ads.PlaceholderAdActivity;

/** The SDK's start. Until it has run, interstitial loads fail (see InterstitialAd). */
public class AudienceNetworkAds {
    static volatile boolean initialized;

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        String getMessage();
    }

    public static class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            // Always succeeds here with a fixed message; the real SDK's start can fail.
            initialized = true;
            if (listener != null) PlaceholderAdActivity.answer(() -> listener.onInitialized(() -> "initialized"));
        }
    }
}
