/* Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads), which can't be had: the called members only. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

import standin.ads.AdMobScreen;
import standin.ads.PlaceholderAdActivity;

public class InterstitialAd {
    private FullScreenContentCallback callback;

    private InterstitialAd() {
    }

    public static void load(Context context, String unitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        // a unit whose id ends in "-nofill" is one the network has no ad for
        PlaceholderAdActivity.answer(() -> {
            // Every other unit id loads, and context and request go unread; the SDK can also fail
            // for network or invalid-request reasons.
            if (unitId.endsWith("-nofill")) loadCallback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", null));
            else loadCallback.onAdLoaded(new InterstitialAd());
        });
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        AdMobScreen.show(activity, callback, null);
    }
}
