/* Stand-in for the Meta Audience Network SDK (com.facebook.ads), which can't be had: the called members only. */
package com.facebook.ads;

public interface InterstitialAdListener {
    void onAdLoaded(Ad ad);

    void onError(Ad ad, AdError error);

    void onInterstitialDisplayed(Ad ad);

    void onLoggingImpression(Ad ad);

    void onAdClicked(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
