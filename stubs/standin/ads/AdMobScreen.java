/*
 * Stand-in part of the AdMob SDK, which can't be had: hands the placeholder ad screen's events to an
 * AdMob full-screen ad's callbacks. A rewarded ad grants its reward when its screen closes.
 */
package standin.ads;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public class AdMobScreen implements PlaceholderAdActivity.Listener {
    private final FullScreenContentCallback callback;
    private final OnUserEarnedRewardListener rewardListener;

    public AdMobScreen(FullScreenContentCallback callback, OnUserEarnedRewardListener rewardListener) {
        this.callback = callback;
        this.rewardListener = rewardListener;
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
        if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem() {
        });
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }
}
