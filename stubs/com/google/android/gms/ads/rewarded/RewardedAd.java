/* Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads), which can't be had: the called members only. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

import standin.ads.AdMobScreen;
import standin.ads.PlaceholderAdActivity;

public class RewardedAd {
    private FullScreenContentCallback callback;
    private ServerSideVerificationOptions options;

    private RewardedAd() {
    }

    public static void load(Context context, String unitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        PlaceholderAdActivity.answer(() -> loadCallback.onAdLoaded(new RewardedAd()));
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        // The SDK passes these to the ad unit's server-side verification callback; here they are
        // kept but never read.
        this.options = options;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        AdMobScreen.show(activity, callback, rewardListener);
    }
}
