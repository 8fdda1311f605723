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
import com.melnovio.common.ad.AdLoadManager;
import com.melnovio.common.ad.ExpiringAdLoader;
import com.melnovio.common.ad.api.AdInfo;
import com.melnovio.common.ad.api.AdRequestTypes;
import com.melnovio.network.AppConfig;
import com.melnovio.network.UserSession2;
import com.melnovio.network.entity.ad.AdsInfo;

import org.greenrobot.eventbus.EventBus;

import analytics.AnalyticsTracker;

/**
 * Admob Reward Ad
 */
public class AdmobRewardedAd extends ExpiringAdLoader {
    private final Context context;
    private RewardedAd rewardedAd;
    private boolean showing = false;
    private boolean loadFailed;
    private String customData;
    // 是否正在加载
    private boolean loading = false;
    private AdsInfo.AdListBean.AdSourceBean sourceBean;

    public AdmobRewardedAd(Context context, String place, AdLoadManager adLoadManager) {
        // The place passed here is handed to the base loader, and isSplash() compares against it.
        super(adLoadManager, place);
        this.context = context;
    }


    /**
     * True is stored as the load-failed state and immediately starts another load. False only
     * clears the flag.
     */
    @Override
    public void setLoading(boolean loaded) {
        this.loadFailed = loaded;
        if (loadFailed) {
            loadAd();
        }
    }

    @Override
    public void bindSource(AdsInfo.AdListBean.AdSourceBean adSource, FrameLayout layout) {
        super.setAdSource(adSource);
        this.sourceBean = adSource;
    }

    /**
     * The context must be an Activity, because it is cast for show(). bindSource() must have run,
     * since sourceBean supplies the unit id.
     */
    @Override
    public boolean show(String place, AdInfo adInfo) {

        LogUtils.i("show admob ad");
        if (isLoaded()) {
            reportShow(place);
            setAdListener(adInfo);
            // The listener captures the caller's place, so the reward event can tell which
            // placement requested the show.
            rewardedAd.show((Activity) context, new RewardEarnedListener(place, "Admob_rewarded_" + sourceBean.getUnit_id()));
            AnalyticsTracker.getInstance().logEvent( "Ads_rewarded_show_call");
            return true;
        } else {
            LogUtils.w("show ad but not any load....");
            return false;
        }
    }

    @Override
    protected void doLoad() throws Throwable {
        if (rewardedAd != null || adSource == null) {
            LogUtils.i("loadAd but mAd = " + rewardedAd + " | sourceBean = " + adSource);
            return;
        }
        if (loading || isLoaded()) {
            LogUtils.i("loadAd but ad is loading/loaded");
            return;
        }
        try {
            reportLoadStart();
            LogUtils.i("loadAd =>  " + place + " | " + adSource);
            // Set before the request so that a repeated doLoad() while the request runs returns
            // early.
            loading = true;
            AdmobHelper.ensureInitialized();
            RewardedAd.load(context, sourceBean.getUnit_id(), new AdRequest.Builder().build(),
                    new RewardLoadCallback("Admob_rewarded_" + sourceBean.getUnit_id()));
        } catch (Throwable throwable) {
            // Resets the flag before rethrowing so a failed start does not block every later load.
            loading = false;
            throw throwable;
        }
    }

    /**
     * Clears the in-flight flag on any load error routed here, so later loads are not refused.
     */
    @Override
    protected void onLoadError(Throwable throwable) {
        super.onLoadError(throwable);
        loading = false;
        reportException(throwable);
    }

    @Override
    public boolean isLoaded() {
        return rewardedAd != null;
    }

    @Override
    public boolean isShowable() {
        return showing;
    }

    @Override
    public boolean isInvalid() {
        return loadFailed;
    }

    @Override
    public boolean isSplash() {
        // Compared case-insensitively. A null place yields false.
        return "splash".equalsIgnoreCase(place);
    }

    @Override
    public void close() {

    }

    @Override
    protected String getStartKey() {
        return "Ads_rewarded_load";
    }

    @Override
    protected String getLoadKey() {
        return "Ads_rewarded_load_fail";
    }

    @Override
    public void release() {

    }

    @Override
    protected String getSuccessKey() {
        return "Ads_rewarded_load_success";
    }

    private String getMediationAdapter() {
        return rewardedAd.getResponseInfo().getMediationAdapterClassName();
    }

    @Override
    public boolean isLoading() {
        return this.loading;
    }

    /**
     * Discarding the ad makes isLoaded() false, so the next doLoad() fetches a new one.
     */
    @Override
    protected void onTimeout() throws Throwable {
        rewardedAd = null;
    }

    class RewardContentCallback extends FullScreenContentCallback {
        public String tag;

        public RewardContentCallback(String tag) {
            this.tag = tag;
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            LogUtils.i(tag + "  onAdClosed");
            showing = false;
            // The shown ad is single-use. Clearing it lets the next doLoad() request a fresh ad.
            rewardedAd = null;
            EventBus.getDefault().post(new AdRequestTypes.TrackedRequest(adSource, isSplash(), true, adListener));
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            LogUtils.i(tag + " onAdFailedToShowFullScreenContent" + adError.getMessage());
            reportErrorCode(AdmobHelper.getRewardedNetwork(rewardedAd), adError.getCode(), adError.getMessage());
        }

        @Override
        public void onAdShowedFullScreenContent() {
            LogUtils.i(tag + " onAdOpened ");
            showing = true;
            EventBus.getDefault().post(new AdRequestTypes.SimpleRequest(adSource, isSplash()));
            AnalyticsTracker.getInstance().logEvent("Ads_rewarded_show_call_success");
            reportShowSuccess(AdmobHelper.getRewardedNetwork(rewardedAd));
        }

        @Override
        public void onAdClicked() {
            LogUtils.i(tag + " onAdClicked ");
            //上报点击打点
            Bundle bundle = new Bundle();
            bundle.putString("mainAd",tag);
            bundle.putString("userId", String.valueOf(UserSession2.getInstance().getUserId()));
            bundle.putString("ip", AppConfig.getInstance().getIpInfo().getIp());
            AnalyticsTracker.getInstance().logEventWithBundle("Ads_click",bundle);
            EventBus.getDefault().post(new AdRequestTypes.ListenerRequest(adSource, isSplash(), AdmobRewardedAd.this));
        }
    }


    /**
     * On success this caches the ad, wires callbacks and attaches server-side verification data
     * before any show.
     */
    class RewardLoadCallback extends RewardedAdLoadCallback {
        String tag;

        public RewardLoadCallback(String tag) {
            this.tag = tag;
        }

        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
            AdmobRewardedAd.this.rewardedAd = rewardedAd;
            AdmobRewardedAd.this.rewardedAd.setFullScreenContentCallback(new RewardContentCallback("Admob_rewarded_" + sourceBean.getUnit_id()));
            loading = false;
            // The random term is (int)(Math.random() * 900 + 100), which gives 100 to 999. The
            // value is rebuilt on every load and kept in customData.
            customData = "" + (UserSession2.getInstance().getUserId() + System.currentTimeMillis() + (int) (Math.random() * 900 + 100));
            LogUtils.i("mCustomData", customData);
            ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
                    .setCustomData(customData)
                    .setUserId(UserSession2.getInstance().getUserId() + "")
                    .build();
            // Set on the loaded ad before show(), so the verification callback carries the same
            // customData later posted with the reward.
            AdmobRewardedAd.this.rewardedAd.setServerSideVerificationOptions(options);
            LogUtils.i(tag + " onAdLoaded ");
            markLoadSuccess(AdmobHelper.getRewardedNetwork(AdmobRewardedAd.this.rewardedAd));
            setLoading(false);
            resetPlace();
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            LogUtils.i(tag + " onAdFailedToLoad error => " + loadAdError);
            // Cleared before the possible retry below, because the retry's doLoad() would
            // otherwise return early on the loading flag.
            loading = false;
            reportFailWithExtras(AdmobHelper.getPlatformName(), AdmobHelper.mapErrorCode(loadAdError), loadAdError.getMessage(), AdmobHelper.buildErrorInfo(loadAdError));
            // Only a no-fill result triggers an immediate reload through setLoading(true). Other
            // errors are reported without a retry.
            if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                setLoading(true);
            }
            EventBus.getDefault().post(new AdRequestTypes.LabeledRequest(adSource, isSplash(), loadAdError.getMessage()));
        }
    }

    class RewardEarnedListener implements OnUserEarnedRewardListener {

        String adTag;
        private final String placement;

        public RewardEarnedListener(String placement, String tag) {
            this.adTag = tag;
            this.placement = placement;
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            // Posts both the loader's own place and the placement given at show time, together
            // with the customData sent for verification.
            EventBus.getDefault().post(new AdRequestTypes.RequestParams(AdmobRewardedAd.this.place, placement, customData, rewardItem));
        }
    }
}
