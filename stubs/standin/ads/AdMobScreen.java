/*
 * Stand-in part of the AdMob SDK, which can't be had: hands the placeholder ad screen's events to an
 * AdMob full-screen ad's callbacks. A rewarded ad grants its reward when its screen closes. A test
 * may have the network fail the next show (failNextShow).
 */
package standin.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public class AdMobScreen implements PlaceholderAdActivity.Listener {
    private final FullScreenContentCallback callback;
    private final OnUserEarnedRewardListener rewardListener;

    /** Set by a test: the network fails the next show, as the SDK may (code 0, internal error). */
    public static volatile boolean failNextShow;

    public AdMobScreen(FullScreenContentCallback callback, OnUserEarnedRewardListener rewardListener) {
        this.callback = callback;
        this.rewardListener = rewardListener;
    }

    /** An AdMob full-screen ad's show: its screen opens, or its callback hears that the show failed. */
    public static void show(Activity activity, FullScreenContentCallback callback, OnUserEarnedRewardListener rewardListener) {
        if (failNextShow) {
            failNextShow = false;
            if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(0, "Internal error.", null));
            return;
        }
        PlaceholderAdActivity.open(activity, AdActivity.class, new AdMobScreen(callback, rewardListener));
    }

    @Override
    public void onShown() {
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
    }

    @Override
    public void onClicked() {
        if (callback != null) callback.onAdClicked();
    }

    @Override
    public void onClosed() {
        // The reward always comes on close, even when the user shuts the screen at once; AdMob
        // grants it only once the user has watched enough, which may be before the dismissal.
        if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem() {
        });
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
