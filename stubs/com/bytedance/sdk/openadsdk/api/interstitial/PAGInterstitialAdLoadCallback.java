/* Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk), which can't be had: the called members only. */
package com.bytedance.sdk.openadsdk.api.interstitial;

import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

public interface PAGInterstitialAdLoadCallback {
    void onAdLoaded(PAGInterstitialAd ad);

    void onError(PAGErrorModel error);
}
