/* Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads), which can't be had: the called members only. */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import standin.ads.AdMobScreen;
import standin.ads.PlaceholderAdActivity;

public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private FullScreenContentCallback callback;

    private AppOpenAd() {
    }

    /**
     * Always loads, ignoring context, unit id, request and orientation; the SDK can instead call
     * onAdFailedToLoad, e.g. on no fill.
     */
    public static void load(Context context, String unitId, AdRequest request, int orientation, AppOpenAdLoadCallback loadCallback) {
        PlaceholderAdActivity.answer(() -> loadCallback.onAdLoaded(new AppOpenAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        AdMobScreen.show(activity, callback, null);
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
