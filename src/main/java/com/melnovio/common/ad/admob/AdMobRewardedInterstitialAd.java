/*
 * Loads and shows an AdMob rewarded interstitial for one place. bindSource sets the source and
 * doLoad requests the ad. The load callback caches it and attaches verification data and a
 * full-screen callback, and the reward listener posts the reward to the EventBus. The loader
 * methods and the three inner callback classes share loading, showing, bad, customData and the
 * cached ad. The ad stays cached while on screen; dismissal, a failed show or expiry release it,
 * and a no-fill failure marks the source bad and asks for another ad.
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
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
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
 * Rewarded interstitial loader with an expiring cache. The ad object is cleared on dismissal, on a
 * failed show and on timeout, not on load failure or display.
 */
public class AdMobRewardedInterstitialAd extends ExpiringAdLoader {

    private AdsInfo.AdListBean.AdSourceBean sourceBean;
    /**
     * Non-null from onAdLoaded until dismissal, a failed show or timeout; isLoaded reads it
     * directly.
     */
    private RewardedInterstitialAd rewardedInterstitialAd;
    private boolean showing = false;
    /**
     * Verification token built in onAdLoaded and echoed in the reward event.
     */
    private String customData;
    private final Context context;
    private boolean bad;
    private boolean loading;

    public AdMobRewardedInterstitialAd(Context context, String unitPlace, AdLoadManager callback) {
        super(callback, unitPlace);
        this.context = context;
    }

    private String getAdapterName() {
        return rewardedInterstitialAd.getResponseInfo().getMediationAdapterClassName();
    }

    /**
     * Flags or clears the bad state; on true it also calls loadAd, which is how a no-fill failure
     * starts its retry.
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
        // Succeeds whenever an ad is cached. Because the ad is kept until dismissal, that includes
        // the time it is on screen.
        if (isLoaded()) {
            reportShow(key);

            setAdListener(adInfo);
            // The Activity cast throws ClassCastException for a non-Activity context. The show key
            // is handed to the reward listener as its place.
            rewardedInterstitialAd.show(((Activity) context), new RewardedInterstitialListener(key, "Admob_rewarded_" + sourceBean.getUnit_id()));

            AnalyticsTracker.getInstance().logEvent("Ads_rewarded_inter_show_call");
            return true;
        } else {
            LogUtils.w("show ad but not any load....");
            return false;
        }
    }

    @Override
    protected void doLoad() throws Throwable {
        // Nothing is requested while an ad is cached or before bindSource has supplied a source.
        if (rewardedInterstitialAd != null || adSource == null) {
            LogUtils.i("loadAd but mAd = " + rewardedInterstitialAd + " | sourceBean = " + adSource);
            return;
        }
        if (loading || isLoaded()) {
            LogUtils.i("loadAd but ad is loading/loaded");
            return;
        }

        reportLoadStart();

        LogUtils.i("loadAd =>  " + place + " | " + adSource);
        // loading is raised before the SDK call, and there is no catch here. If the call throws,
        // onLoadError lowers the flag; otherwise every later doLoad would stop at the guard above.
        loading = true;
        AdmobHelper.ensureInitialized();
        RewardedInterstitialAd.load(context, sourceBean.getUnit_id(), new AdRequest.Builder().build(), new AdMobRewardedInterstitialLoadCallback("Admob_rewarded_" + sourceBean.getUnit_id()));
    }

    @Override
    protected void onLoadError(Throwable throwable) {
        super.onLoadError(throwable);
        loading = false;
        reportException(throwable);
    }

    @Override
    public boolean isLoaded() {
        return rewardedInterstitialAd != null;
    }

    /**
     * Reports whether an ad is on screen, not whether one is ready.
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
     * Case-insensitive comparison: "SPLASH" matches, null does not.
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
     * Fixed event names for this ad type, rather than the base class event names the interstitial
     * loader uses.
     */
    @Override
    protected String getStartKey() {
        return "Ads_rewarded_interstitial_load";
    }

    @Override
    protected String getSuccessKey() {
        return "Ads_rewarded_interstitial_load_success";
    }

    @Override
    protected String getLoadKey() {
        return "Ads_rewarded_interstitial_load_fail";
    }

    class AdMobRewardedInterstitialLoadCallback extends RewardedInterstitialAdLoadCallback {
        String tag;

        public AdMobRewardedInterstitialLoadCallback(String tag) {
            this.tag = tag;
        }


        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            LogUtils.i(tag + " onAdFailedToLoad error => " + loadAdError);
            // Only loading needs clearing, because the cached ad was null when doLoad sent the
            // request. After this, the loading guard no longer blocks the no-fill retry below.
            loading = false;
            reportFailWithExtras(AdmobHelper.getPlatformName(), AdmobHelper.mapErrorCode(loadAdError), loadAdError.getMessage(), AdmobHelper.buildErrorInfo(loadAdError));

            // No fill: mark this source as bad
            if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                // Besides flagging the source, setInvalid(true) immediately requests another ad.
                AdMobRewardedInterstitialAd.this.setInvalid(true);
            }

            EventBus.getDefault().post(new AdRequestTypes.LabeledRequest(
                    adSource,
                    isSplash(),
                    loadAdError.getMessage()
            ));
        }

        @Override
        public void onAdLoaded(@NonNull RewardedInterstitialAd rewardedAd) {
            AdMobRewardedInterstitialAd.this.rewardedInterstitialAd = rewardedAd;
            AdMobRewardedInterstitialAd.this.rewardedInterstitialAd.setFullScreenContentCallback(new AdMobRewardedInterstitialFullScreenCallback("Admob_rewarded_" + sourceBean.getUnit_id()));
            loading = false;
            // The random term (int)(Math.random()*900)+100 lies in 100..999: 0.25 gives 225+100 =
            // 325. With a numeric user id the three terms are summed before the trailing "" makes
            // text; with a String id they are concatenated. Each load replaces the previous value.
            customData = UserSession2.getInstance().getUserId() + System.currentTimeMillis() + (((int) (Math.random() * 900)) + 100) + "";
            LogUtils.i("mCustomData", customData);
            ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
                    .setCustomData(customData)
                    .setUserId(UserSession2.getInstance().getUserId() + "")
                    .build();
            // Applied before any show, so the verification request for this ad carries the fresh
            // customData and user id.
            AdMobRewardedInterstitialAd.this.rewardedInterstitialAd.setServerSideVerificationOptions(options);
            LogUtils.i(tag + " onAdLoaded ");

            markLoadSuccess(AdmobHelper.getRewardedInterstitialNetwork(rewardedInterstitialAd));
            setInvalid(false);
            saveLastUnitId();
        }
    }

    class AdMobRewardedInterstitialFullScreenCallback extends FullScreenContentCallback {
        public String tag;

        public AdMobRewardedInterstitialFullScreenCallback(String tag) {
            this.tag = tag;
        }

        @Override
        public void onAdClicked() {
            LogUtils.i(tag + " onAdClicked ");

            Bundle bundle = new Bundle();
            // Click analytics record the tag, user id and IP. EventBus subscribers then get a
            // ListenerRequest carrying this loader.
            bundle.putString("mainAd", tag);
            bundle.putString("userId", String.valueOf(UserSession2.getInstance().getUserId()));
            bundle.putString("ip", AppConfig.getInstance().getIpInfo().getIp());
            AnalyticsTracker.getInstance().logEventWithBundle("Ads_click", bundle);

            EventBus.getDefault().post(new AdRequestTypes.ListenerRequest(
                    adSource,
                    isSplash(),
                    AdMobRewardedInterstitialAd.this
            ));
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            LogUtils.i(tag + "  onAdClosed");
            showing = false;
            // The spent ad is dropped only here, on dismissal, which turns isLoaded false and lets
            // doLoad send the next request. The TrackedRequest below carries the listener set in
            // show.
            rewardedInterstitialAd = null;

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
            // The network is read before the spent ad is dropped, so doLoad can request the next.
            reportErrorCode(AdmobHelper.getRewardedInterstitialNetwork(rewardedInterstitialAd), adError.getCode(), adError.getMessage());
            rewardedInterstitialAd = null;
        }

        @Override
        public void onAdShowedFullScreenContent() {
            LogUtils.i(tag + " onAdOpened ");
            showing = true;

            EventBus.getDefault().post(new AdRequestTypes.SimpleRequest(
                    adSource,
                    isSplash()
            ));

            AnalyticsTracker.getInstance().logEvent("Ads_rewarded_inter_show_call_success");
            // The ad is still cached at this point, so its network can be read for the success
            // report.
            reportShowSuccess(AdmobHelper.getRewardedInterstitialNetwork(rewardedInterstitialAd));
        }
    }

    class RewardedInterstitialListener implements OnUserEarnedRewardListener {
        String tag;
        private final String place;

        public RewardedInterstitialListener(String position, String tag) {
            this.tag = tag;
            this.place = position;
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            // The reward event pairs the loader's place with the show key and the customData of
            // the most recently loaded ad.
            EventBus.getDefault().post(new AdRequestTypes.RequestParams(
                AdMobRewardedInterstitialAd.this.place,
                this.place,
                customData,
                rewardItem
            ));
        }
    }

    /**
     * On expiry the cached ad is discarded, so isLoaded turns false and doLoad fetches a new one.
     */
    @Override
    protected void onTimeout() throws Throwable {
        rewardedInterstitialAd = null;
    }
}
