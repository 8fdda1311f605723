/*
 * Loads and shows an AdMob rewarded ad for one place, with three callbacks sharing its state.
 * AdMobRewardedLoadCallback stores the loaded ad and attaches server-side verification data.
 * AdMobRewardedFullScreenCallback tracks display and dismissal, and RewardedListener posts the
 * earned reward to the EventBus. The cached ad stays set while on screen and is dropped on
 * dismissal, a failed show or expiry, so a new load can only start after that. show must follow a
 * successful load, and the reward event carries the customData generated by the latest load.
 */
package com.melnovio.common.ad.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tordevio.core.log.LogUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import analytics.AnalyticsTracker;
import com.melnovio.common.ad.AdLoadManager;
import com.melnovio.common.ad.ExpiringAdLoader;
import com.melnovio.common.ad.api.AdInfo;
import com.melnovio.common.ad.api.AdRequestTypes;
import com.melnovio.network.AppConfig;
import com.melnovio.network.UserSession2;
import com.melnovio.network.entity.ad.AdsInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * Rewarded-ad loader with an expiring cache. rewardedAd is non-null only between a successful load
 * and its dismissal, a failed show or timeout.
 */
public class AdMobRewardedAd extends ExpiringAdLoader {

    private AdsInfo.AdListBean.AdSourceBean sourceBean;
    private RewardedAd rewardedAd;
    private boolean showing = false;
    /**
     * Token regenerated on every successful load and attached to that ad's verification options;
     * the reward event repeats it.
     */
    private String customData;
    private final Context context;
    /**
     * Bad flag; true from a no-fill failure until the next successful load.
     */
    private boolean bad;
    private boolean loading;

    public AdMobRewardedAd(Context context, String unitPlace, AdLoadManager callback) {
        super(callback, unitPlace);
        this.context = context;
    }

    private String getAdapterName() {
        return rewardedAd.getResponseInfo().getMediationAdapterClassName();
    }

    /**
     * True calls loadAd right away, which the no-fill path relies on; false, as sent after a load,
     * only clears the flag.
     */
    @Override
    public void setInvalid(boolean invalid) {
        bad = invalid;

        if (invalid) {
            loadAd();
        }
    }

    @Override
    public void bindSource(AdsInfo.AdListBean.AdSourceBean sourceBean, FrameLayout attachLayout) {
        super.setAdSource(sourceBean);

        this.sourceBean = sourceBean;
    }

    @Override
    public boolean show(String key, AdInfo adInfo) {
        LogUtils.i("show admob ad");
        // Only isLoaded is checked; the ad stays cached while on screen, so this branch is taken
        // until dismissal clears it.
        if (isLoaded()) {
            reportShow(key);

            setAdListener(adInfo);
            // The cast requires an Activity context. The show key becomes the reward listener's
            // place, so the reward event can name where the ad was triggered.
            rewardedAd.show(((Activity) context), new RewardedListener(key, "Admob_rewarded_" + sourceBean.getUnit_id()));

            AnalyticsTracker.getInstance().logEvent("Ads_rewarded_show_call");
            return true;
        } else {
            LogUtils.w("show ad but not any load....");
            return false;
        }
    }

    @Override
    protected void doLoad() throws Throwable {
        // Skips when an ad is already cached or no source has been bound through bindSource.
        if (rewardedAd != null || adSource == null) {
            LogUtils.i("loadAd but mAd = " + rewardedAd + " | sourceBean = " + adSource);
            return;
        }
        if (loading || isLoaded()) {
            LogUtils.i("loadAd but ad is loading/loaded");
            return;
        }

        // If reportLoadStart or the SDK call throws, loading is reset before rethrowing. Otherwise
        // it would stay true and every later doLoad would stop at the loading guard.
        try {
            reportLoadStart();

            LogUtils.i("loadAd =>  " + place + " | " + adSource);
            loading = true;
            AdmobHelper.ensureInitialized();
            RewardedAd.load(context, sourceBean.getUnit_id(), new AdRequest.Builder().build(), new AdMobRewardedLoadCallback("Admob_rewarded_" + sourceBean.getUnit_id()));
        } catch (Throwable throwable) {
            loading = false;
            throw throwable;
        }
    }

    @Override
    protected void onLoadError(Throwable throwable) {
        // Resets loading and reports the throwable, so a failed attempt leaves the loader free to
        // retry.
        super.onLoadError(throwable);
        loading = false;
        reportException(throwable);
    }

    @Override
    public boolean isLoaded() {
        return rewardedAd != null;
    }

    /**
     * True only while the ad is on screen, between onAdShowedFullScreenContent and dismissal.
     */
    @Override
    public boolean isShowable() {
        return this.showing;
    }

    @Override
    public boolean isInvalid() {
        return bad;
    }

    /**
     * Matches "splash" in any letter case; a null place gives false.
     */
    @Override
    public boolean isSplash() {
        return "splash".equalsIgnoreCase(place);
    }

    @Override
    public void close() {
    }

    @Override
    public void release() {

    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    /**
     * Rewarded ads use their own fixed event names instead of the base class names.
     */
    @Override
    protected String getStartKey() {
        return "Ads_rewarded_load";
    }

    @Override
    protected String getSuccessKey() {
        return "Ads_rewarded_load_success";
    }

    @Override
    protected String getLoadKey() {
        return "Ads_rewarded_load_fail";
    }

    class AdMobRewardedLoadCallback extends RewardedAdLoadCallback {
        String tag;

        public AdMobRewardedLoadCallback(String tag) {
            this.tag = tag;
        }


        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            LogUtils.i(tag + " onAdFailedToLoad error => " + loadAdError);
            // Clearing loading before the no-fill check lets a new request pass doLoad's loading
            // guard. rewardedAd is still null here, because doLoad only sends a request when no ad
            // is cached.
            loading = false;
            reportFailWithExtras(AdmobHelper.getPlatformName(), AdmobHelper.mapErrorCode(loadAdError), loadAdError.getMessage(), AdmobHelper.buildErrorInfo(loadAdError));

            // No fill: mark this source as bad
            if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                // Besides flagging the source, setInvalid(true) immediately starts another load.
                AdMobRewardedAd.this.setInvalid(true);
            }

            EventBus.getDefault().post(new AdRequestTypes.LabeledRequest(
                    adSource,
                    isSplash(),
                    loadAdError.getMessage()
            ));
        }

        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
            // The full-screen callback is attached as soon as the ad arrives, so display,
            // dismissal and clicks of this ad are reported.
            AdMobRewardedAd.this.rewardedAd = rewardedAd;
            AdMobRewardedAd.this.rewardedAd.setFullScreenContentCallback(new AdMobRewardedFullScreenCallback("Admob_rewarded_" + sourceBean.getUnit_id()));
            loading = false;
            // The token combines the user id, the current time in milliseconds and a random part
            // from 100 to 999: Math.random() of 0.5 gives 450+100 = 550. Java adds the terms as
            // numbers when getUserId returns a numeric type and concatenates them when it returns
            // a String. The trailing "" only converts the result to text.
            customData = UserSession2.getInstance().getUserId() + System.currentTimeMillis() + (((int) (Math.random() * 900)) + 100) + "";
            LogUtils.i("mCustomData", customData);
            ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
                    .setCustomData(customData)
                    .setUserId(UserSession2.getInstance().getUserId() + "")
                    .build();
            // Set before any show, so server-side verification for this ad carries this customData
            // and user id.
            AdMobRewardedAd.this.rewardedAd.setServerSideVerificationOptions(options);
            LogUtils.i(tag + " onAdLoaded ");

            markLoadSuccess(AdmobHelper.getRewardedNetwork(rewardedAd));
            setInvalid(false);
            saveLastUnitId();
        }
    }

    class AdMobRewardedFullScreenCallback extends FullScreenContentCallback {
        public String tag;

        public AdMobRewardedFullScreenCallback(String tag) {
            this.tag = tag;
        }

        @Override
        public void onAdClicked() {
            LogUtils.i(tag + " onAdClicked ");

            // Clicks leave the cached ad and flags untouched. They only log Ads_click with the
            // tag, user id and IP and post a ListenerRequest carrying this loader.
            Bundle bundle = new Bundle();
            bundle.putString("mainAd", tag);
            bundle.putString("userId", String.valueOf(UserSession2.getInstance().getUserId()));
            bundle.putString("ip", AppConfig.getInstance().getIpInfo().getIp());
            AnalyticsTracker.getInstance().logEventWithBundle("Ads_click", bundle);

            EventBus.getDefault().post(new AdRequestTypes.ListenerRequest(
                    adSource,
                    isSplash(),
                    AdMobRewardedAd.this
            ));
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            LogUtils.i(tag + "  onAdClosed");
            showing = false;
            // Dismissal drops the spent ad, so isLoaded becomes false and doLoad can request the
            // next one.
            rewardedAd = null;

            EventBus.getDefault().post(new AdRequestTypes.TrackedRequest(
                    adSource,
                    isSplash(),
                    true,
                    adListener
            ));
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            LogUtils.i(tag + " onAdFailedToShowFullScreenContent" + adError.getMessage());

            // The network is read before the ad is cleared: an ad that failed to show is spent, so
            // it is dropped and doLoad can request the next one.
            reportErrorCode(AdmobHelper.getRewardedNetwork(rewardedAd), adError.getCode(), adError.getMessage());
            rewardedAd = null;
        }

        @Override
        public void onAdShowedFullScreenContent() {
            LogUtils.i(tag + " onAdOpened ");
            showing = true;

            EventBus.getDefault().post(new AdRequestTypes.SimpleRequest(
                    adSource,
                    isSplash()
            ));

            AnalyticsTracker.getInstance().logEvent("Ads_rewarded_show_call_success");
            // The ad is not cleared on display, so its network can still be read here; it stays
            // cached until dismissal.
            reportShowSuccess(AdmobHelper.getRewardedNetwork(rewardedAd));
        }
    }

    class RewardedListener implements OnUserEarnedRewardListener {
        String tag;
        private final String place;

        public RewardedListener(String position, String tag) {
            this.tag = tag;
            this.place = position;
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            // RequestParams holds the loader's place, the show key, the customData of the latest
            // load and the SDK reward item.
            EventBus.getDefault().post(new AdRequestTypes.RequestParams(
                    AdMobRewardedAd.this.place,
                    this.place,
                    customData,
                    rewardItem
            ));
        }
    }

    /**
     * Expiry drops the cached ad, so the next doLoad requests a fresh one.
     */
    @Override
    protected void onTimeout() throws Throwable {
        rewardedAd = null;
    }
}
