/*
 * Loads and shows an AdMob interstitial for one place and reports each step to analytics and the
 * EventBus. bindSource supplies the ad source and doLoad starts an asynchronous load.
 * AdMobInterstitialLoadCallback stores the result and attaches AdMobFullScreenCallback, which
 * drives the show lifecycle. The loader methods and both callbacks share the fields loading,
 * showing, bad and interstitialAd. loading blocks overlapping requests, and the cached ad is
 * dropped as soon as it appears on screen, so each show needs a new load. A no-fill failure flags
 * the source bad and requests again.
 */
package com.melnovio.common.ad.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import analytics.AnalyticsTracker;
import com.melnovio.common.ad.AdLoadManager;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.ExpiringAdLoader;
import com.melnovio.common.ad.api.AdInfo;
import com.melnovio.common.ad.api.AdRequestTypes;
import com.melnovio.network.AppConfig;
import com.melnovio.network.UserSession2;
import com.melnovio.network.entity.ad.AdsInfo;

import org.greenrobot.eventbus.EventBus;

/**
 * Interstitial loader with an expiring cache. A non-null interstitialAd means loaded. It is
 * cleared on load failure, once the ad is on screen or has failed to show, and on timeout.
 */
public class AdMobInterstitialAd extends ExpiringAdLoader {

    /**
     * Same bean that bindSource also hands to the base class as adSource; load requests and
     * callback tags read the unit id from here.
     */
    private AdsInfo.AdListBean.AdSourceBean sourceBean;
    private InterstitialAd interstitialAd;
    private ResponseInfo responseInfo;
    /**
     * True from onAdShowedFullScreenContent until dismissal, and reset by every successful load.
     */
    private boolean showing;
    private Context context;
    /**
     * Bad flag set by setInvalid; a successful load clears it.
     */
    private boolean bad;
    private boolean loading;

    public AdMobInterstitialAd(Context context, String unitPlace, AdLoadManager callback
    ) {
        super(callback, unitPlace);
        this.context = context;
    }

    /**
     * Mediation adapter class name for click analytics, from the response of the last load (the ad
     * itself is cleared once shown). Falls back to "admob" when there is no response info.
     */
    private String getAdapterName() {
        if (responseInfo != null) {
            return responseInfo.getMediationAdapterClassName();
        }
        return "admob";
    }

    /**
     * Passing true also calls loadAd, so marking the source bad starts a new request at once;
     * passing false only clears the flag.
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
    public boolean show(String activityTag, AdInfo adInfo) {
        LogUtils.i("show admob ad");
        if (isLoaded()) {
            if (showing) {
                LogUtils.i("show ad but is showing");
                return false;
            }

            reportShow(activityTag);

            jumpToMain();
            // The listener is set before the ad is displayed, so the TrackedRequest posted on
            // dismissal carries the listener from this call's adInfo.
            setAdListener(adInfo);
            // context is cast to Activity, so the loader must be built with an Activity context or
            // this throws ClassCastException.
            interstitialAd.show(((Activity) context));

            AnalyticsTracker.getInstance().logEvent("Ads_show_call");
            return true;
        } else {
            LogUtils.w("show ad but not any load....");
            return false;
        }
    }

    class AdMobInterstitialLoadCallback extends InterstitialAdLoadCallback {
        public String tag;

        public AdMobInterstitialLoadCallback(String tag) {
            this.tag = tag;
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            // Clearing the cached ad and loading leaves doLoad's loading and isLoaded guards open
            // for the next request, including the no-fill retry below.
            interstitialAd = null;
            LogUtils.i(tag + " onAdFailedToLoad error => " + loadAdError);
            loading = false;
            reportFailWithExtras(AdmobHelper.getPlatformName(), AdmobHelper.mapErrorCode(loadAdError), loadAdError.getMessage(), AdmobHelper.buildErrorInfo(loadAdError));
            
            // No fill: mark this source as bad
            if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                // Besides flagging the source, setInvalid(true) immediately requests another ad.
                AdMobInterstitialAd.this.setInvalid(true);
            }

            EventBus.getDefault().post(new AdRequestTypes.LabeledRequest(
                    adSource,
                    isSplash(),
                    loadAdError.getMessage()
            ));
        }

        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            AdMobInterstitialAd.this.interstitialAd = interstitialAd;
            responseInfo = interstitialAd.getResponseInfo();
            // A fresh ad resets showing, so a previous display that never reported dismissal
            // cannot make show refuse this ad.
            showing = false;
            loading = false;
            LogUtils.i(tag + " onAdLoaded ");

            // The full-screen callback is attached here, before any show, because it records
            // display, dismissal, failures and clicks for this ad.
            AdMobInterstitialAd.this.interstitialAd.setFullScreenContentCallback(new AdMobFullScreenCallback("Admob_Main_" + sourceBean.getUnit_id()));
            markLoadSuccess(AdmobHelper.getInterstitialNetwork(AdMobInterstitialAd.this.interstitialAd));
            setInvalid(false);
            saveLastUnitId();
        }
    }

    class AdMobFullScreenCallback extends FullScreenContentCallback {
        public String tag;

        public AdMobFullScreenCallback(String tag) {
            this.tag = tag;
        }

        @Override
        public void onAdClicked() {
            LogUtils.i(tag + " onAdClicked ");

            Bundle bundle = new Bundle();
            bundle.putString("mainAd", tag);
            bundle.putString("userId", String.valueOf(UserSession2.getInstance().getUserId()));
            bundle.putString("ip", AppConfig.getInstance().getIpInfo().getIp());
            AnalyticsTracker.getInstance().logEventWithBundle("Ads_click", bundle);
            // The second event name embeds the adapter, e.g. Ads_click-admob when no response info
            // was kept.
            AnalyticsTracker.getInstance().logEvent("Ads_click-" + getAdapterName());

            EventBus.getDefault().post(new AdRequestTypes.ListenerRequest(
                    adSource,
                    isSplash(),
                    AdMobInterstitialAd.this
            ));
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            LogUtils.i(tag + "  onAdClosed");
            showing = false;
            if (AdManager.getInstance().canShowAds()) {
                isSplash();
            }

            // CustomAdActivity subscribes to this event and finishes. The listener passed is the
            // one set in show.
            EventBus.getDefault().post(new AdRequestTypes.TrackedRequest(
                    adSource,
                    isSplash(),
                    adListener
            ));
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            LogUtils.i(tag + "The ad failed to show." + adError.getMessage());
            // The network is read before the ad is dropped. With the reference cleared, isLoaded
            // turns false and doLoad can request a new ad.
            reportErrorCode(AdmobHelper.getInterstitialNetwork(interstitialAd), adError.getCode(), adError.getMessage());
            interstitialAd = null;
        }

        @Override
        public void onAdShowedFullScreenContent() {
            LogUtils.i(tag + " onAdOpened ");
            showing = true;

            EventBus.getDefault().post(new AdRequestTypes.SimpleRequest(
                    adSource,
                    isSplash()
            ));
            AnalyticsTracker.getInstance().logEvent("Ads_show_call_success");
            // reportShowSuccess reads the network from the ad, so it must run before the next line
            // clears the reference. After that, isLoaded is false and show returns false until
            // another load completes.
            reportShowSuccess(AdmobHelper.getInterstitialNetwork(interstitialAd));
            interstitialAd = null;
        }

        @Override
        public void onAdImpression() {
            LogUtils.i(tag + " onAdImpression ");
        }
    }

    @Override
    protected void doLoad() throws Throwable {
        if (interstitialAd != null && adSource == null) {
            LogUtils.i("loadAd but mAd = " + interstitialAd + " | sourceBean = " + adSource);
            return;
        }

        // loading stays true from the load call until one of the load callbacks runs, so repeated
        // loadAd calls in that window issue no second request.
        if (loading || isLoaded()) {
            LogUtils.i("loadAd but ad is loading/loaded");
            return;
        }

        reportLoadStart();

        LogUtils.i("loadAd =>  " + place + " | " + adSource);

        AdmobHelper.ensureInitialized();
        InterstitialAd.load(context, sourceBean.getUnit_id(), new AdRequest.Builder().build(), new AdMobInterstitialLoadCallback("Admob_Main_" + sourceBean.getUnit_id()));
        // loading is raised only after InterstitialAd.load returns. If that call throws, this line
        // is skipped and loading stays false; onLoadError also resets it and reports the
        // exception.
        loading = true;

        // The legacy report labels the request splash or main according to isSplash and includes
        // the unit id of adSource.
        AdManager.getInstance().reportLegacy(isSplash() ? "splash" : "main", adSource.getUnit_id());
    }

    @Override
    protected void onLoadError(Throwable throwable) {
        super.onLoadError(throwable);
        loading = false;
        reportException(throwable);
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd != null;
    }

    /**
     * Reports whether an ad is currently on screen, not whether one is ready; isLoaded tells
     * readiness.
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
     * Case-insensitive match, so a place of "Splash" counts; a null place yields false rather than
     * throwing.
     */
    @Override
    public boolean isSplash() {
        return "splash".equalsIgnoreCase(place);
    }

    /**
     * Finishes each activity in ActivityStack that AdManager.isAdActivity accepts.
     */
    @Override
    public void close() {
        ActivityStack.getInstance().finishMatching(new ActivityStack.ActivityFilter() {
            @Override
            public boolean matches(Activity activity) {
                return com.melnovio.common.ad.AdManager.getInstance().isAdActivity(activity);
            }
        });
    }

    @Override
    public void release() {
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public AdsInfo.AdListBean.AdSourceBean getAdSource() {
        return sourceBean;
    }

    @Override
    public String toString() {
        return "AdMobFullScreen{" +
                "mContext=" + context +
                ", unitPlace='" + place + '\'' +
                ", mAdSourceBean=" + adSource +
                ", mIsBad=" + bad +
                '}';
    }

    /**
     * The three key methods map onto the base class event names; getLoadKey supplies the failure
     * event name.
     */
    @Override
    protected String getStartKey() {
        return getLoadEventName();
    }

    @Override
    protected String getSuccessKey() {
        return getSuccessEventName();
    }

    @Override
    protected String getLoadKey() {
        return getFailEventName();
    }

    /**
     * Dropping an expired ad makes isLoaded false, so the next doLoad fetches a fresh ad instead
     * of showing a stale one.
     */
    @Override
    protected void onTimeout() throws Throwable {
        interstitialAd = null;
    }
}
