/*
 * Wraps a TopOn ATInterstitial for one placement inside the ExpiringAdLoader framework. bindSource
 * supplies the ad source, and doLoad creates the SDK ad object lazily and starts a load. The
 * InterstitialListener inner class reacts to SDK callbacks by updating the shared bad, showing and
 * loading flags, reporting analytics and posting EventBus requests. A failed load or a closed ad
 * calls setInvalid(true), which starts loadAd again, so the loader keeps refilling itself. show
 * goes ahead only when the SDK reports a ready ad and none is on screen.
 */
package com.melnovio.common.ad.topon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdLoadManager;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.ExpiringAdLoader;
import com.melnovio.common.ad.api.AdInfo;
import com.melnovio.common.ad.api.AdRequestTypes;
import com.melnovio.network.AppConfig;
import com.melnovio.network.UserSession2;
import com.melnovio.network.entity.ad.AdsInfo;

import org.greenrobot.eventbus.EventBus;

import analytics.AnalyticsTracker;

/**
 * TopOn 插页广告加载器
 */
public class TopOnInterstitialAd extends ExpiringAdLoader {
    private Context context;
    private ATInterstitial interstitialAd;
    private AdsInfo.AdListBean.AdSourceBean adSourceBean;
    /**
     * Set through setInvalid; it becomes true after a load failure or after an ad closes, and
     * means the cached ad must be replaced.
     */
    private boolean bad;
    /**
     * True between the SDK's show and close callbacks; show refuses a second display while it is
     * set.
     */
    private boolean showing;
    /**
     * Stops doLoad from starting overlapping loads; the loaded and failed callbacks and
     * onLoadError clear it.
     */
    private boolean loading;
    /**
     * Created once together with the ad object and reattached on every doLoad pass.
     */
    private InterstitialListener listener;

    public TopOnInterstitialAd(Context context, String place, AdLoadManager manager) {
        super(manager, place);
        this.context = context;
    }

    @Override
    public void setInvalid(boolean invalid) {
        // Setting true calls loadAd immediately, so marking the ad bad also requests its
        // replacement; false only clears the flag.
        this.bad = invalid;
        if (bad) {
            loadAd();
        }
    }

    @Override
    public void bindSource(AdsInfo.AdListBean.AdSourceBean adSourceBean, FrameLayout adContainer) {
        // The source goes to the base class and is also kept here, where getAdSource and the
        // listener tag read it.
        super.setAdSource(adSourceBean);
        this.adSourceBean = adSourceBean;
    }

    @Override
    public boolean show(String place, AdInfo adInfo) {
        LogUtils.i("show admob ad");
        // Readiness comes from the SDK through isLoaded; the bad flag is not checked here.
        if (isLoaded()) {
            if (showing) {
                LogUtils.i("show ad but is showing");
                return false;
            }
            // Reporting and setAdListener run before the SDK show call, so the listener is in
            // place before any show or close callback arrives.
            reportShow(place);
            jumpToMain();
            setAdListener(adInfo);
            // The context passed to the constructor must be an Activity here, or the cast throws
            // ClassCastException.
            interstitialAd.show((Activity) context);
            AnalyticsTracker.getInstance().logEvent("Ads_show_call");
            return true;
        } else {
            LogUtils.w("show ad but not any load....");
            return false;
        }
    }

    @Override
    protected void doLoad() throws Throwable {
        if (interstitialAd == null || adSource != null) {
            // The guards run in order: a local load in flight, then an ad the SDK already reports
            // ready, then a load already running inside the SDK; a new load starts only when all
            // three pass.
            if (loading) {
                LogUtils.i("loadAd but ad is loading");
                return;
            }
            if (isLoaded()) {
                loading = false;
                LogUtils.i("loadAd but ad is loaded");
                return;
            }
            LogUtils.i("loadAd =>  " + place + " | " + adSource);
            loading = true;
            AdManager.getInstance().reportLegacy(isSplash() ? "splash" : "main", adSource.getUnit_id());

            // Synchronized so concurrent doLoad calls create only one ATInterstitial and listener
            // for this loader; later loads reuse that ad object.
            synchronized (this) {
                if (interstitialAd == null) {
                    interstitialAd = new ATInterstitial(context, adSource.getUnit_id());
                    listener = new InterstitialListener("TopOn_" + place + "_" + adSourceBean.getUnit_id());
                }
            }
            interstitialAd.setAdListener(listener);

            // A ready ad ends the attempt before reportLoadStart, so no load start is counted.
            if (interstitialAd.isAdReady()) {
                loading = false;
                return;
            }

            ATAdStatusInfo atAdStatusInfo = interstitialAd.checkAdStatus();
            // The local flag stays true here, because the SDK is already loading and its loaded or
            // failed callback will clear it.
            if (atAdStatusInfo != null && atAdStatusInfo.isLoading()) {
                LogUtils.i("loadAd but ad is loading");
                return;
            }

            reportLoadStart();
            interstitialAd.load();
        } else {
            LogUtils.i("loadAd but mAd = " + interstitialAd + " | sourceBean = " + adSource);
        }
    }

    @Override
    protected void onLoadError(Throwable thr) {
        super.onLoadError(thr);
        // Cleared after an exception in doLoad so that a later loadAd is not stopped by the
        // loading guard.
        loading = false;
        reportException(thr);
    }

    private void markBad() {
        setInvalid(true);
    }

    @Override
    public boolean isLoaded() {
        // False until the first doLoad has created the ad object.
        return interstitialAd != null && interstitialAd.isAdReady();
    }

    @Override
    public boolean isShowable() {
        return showing;
    }

    @Override
    public boolean isInvalid() {
        return bad;
    }

    @Override
    public boolean isSplash() {
        // The match ignores case, so a place of Splash or SPLASH also counts as splash.
        return "splash".equalsIgnoreCase(place);
    }

    @Override
    public void close() {
        // Asks ActivityStack to finish the activities that AdManager identifies as ad activities.
        ActivityStack.getInstance().finishMatching(new ActivityStack.ActivityFilter() {
            @Override
            public boolean matches(Activity activity) {
                return AdManager.getInstance().isAdActivity(activity);
            }
        });
    }

    @Override
    protected void onTimeout() throws Throwable {

    }

    @Override
    protected String getStartKey() {
        // These three event keys come from the base class's generic event names, unlike the fixed
        // keys of the rewarded loader.
        return getLoadEventName();
    }

    @Override
    protected String getLoadKey() {
        return getFailEventName();
    }

    @Override
    public void release() {

    }

    @Override
    protected String getSuccessKey() {
        return getSuccessEventName();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public AdsInfo.AdListBean.AdSourceBean getAdSource() {
        return adSourceBean;
    }

    @Override
    public String toString() {
        return "TopOnInterstitial{" +
                "mContext=" + context +
                ", unitPlace='" + place + '\'' +
                ", mAdSourceBean=" + adSource +
                ", mIsBad=" + bad +
                '}';
    }

    private class InterstitialListener implements ATInterstitialListener {
        /**
         * Built from place and unit id, for example place main and unit u1 give TopOn_main_u1; it
         * is used in logs and as the mainAd click parameter.
         */
        private final String tag;

        public InterstitialListener(String tag) {
            this.tag = tag;
        }

        @Override
        public void onInterstitialAdLoaded() {
            // A fresh load clears both flags, and setInvalid(false) then clears bad without
            // triggering another load.
            showing = false;
            loading = false;
            LogUtils.i(tag + " onAdLoaded ");
            markLoadSuccess(TopOnAdUtil.getInterstitialNetworkName(interstitialAd));
            setInvalid(false);
            saveLastUnitId();
        }

        @Override
        public void onInterstitialAdLoadFail(AdError error) {
            LogUtils.e("onInterstitialAdLoadFail:" + error.getFullErrorInfo());
            LogUtils.i(tag + " onAdFailedToLoad error => " + error);
            // The loading flag must be cleared before setInvalid(true) below. Otherwise the reload
            // it starts would stop at the loading guard.
            loading = false;
            // Network, mapped code and description are parsed from the SDK error and reported
            // before the reload is requested.
            reportFailWithExtras(TopOnAdUtil.parseNetworkFromError(error), TopOnAdUtil.mapErrorCode(error),
                    error.getDesc(), TopOnAdUtil.buildErrorInfo(error));
            EventBus.getDefault().post(new AdRequestTypes.LabeledRequest(adSource, isSplash(), error.getDesc()));
            setInvalid(true);
        }

        @Override
        public void onInterstitialAdClicked(ATAdInfo entity) {
            LogUtils.i(tag + " onAdClicked ");
            Bundle bundle = new Bundle();
            bundle.putString("mainAd", tag);
            bundle.putString("userId", String.valueOf(UserSession2.getInstance().getUserId()));
            bundle.putString("ip", AppConfig.getInstance().getIpInfo().getIp());
            AnalyticsTracker.getInstance().logEventWithBundle("Ads_click", bundle);
            AnalyticsTracker.getInstance().logEvent("Ads_click-" + entity.getAdsourceId());
            EventBus.getDefault().post(new AdRequestTypes.ListenerRequest(adSource, isSplash(), TopOnInterstitialAd.this));
        }

        @Override
        public void onInterstitialAdShow(ATAdInfo entity) {
            LogUtils.i(tag + " onAdOpened ");
            // Marks the ad as on screen so that show rejects further calls until the close
            // callback.
            showing = true;
            EventBus.getDefault().post(new AdRequestTypes.SimpleRequest(adSource, isSplash()));
            AnalyticsTracker.getInstance().logEvent("Ads_show_call_success");
            reportShowSuccess(TopOnAdUtil.getNetworkName(entity));
        }

        @Override
        public void onInterstitialAdClose(ATAdInfo entity) {
            LogUtils.i(tag + "  onAdClosed");
            showing = false;
            // Every close marks the loader bad, which immediately starts loading the next ad.
            markBad();
            if (AdManager.getInstance().canShowAds()) {
                isSplash();
            }
            // Posted after the reload has been requested and carries the listener set during show.
            EventBus.getDefault().post(new AdRequestTypes.TrackedRequest(adSource, isSplash(), adListener));
        }

        @Override
        public void onInterstitialAdVideoStart(ATAdInfo entity) {

        }

        @Override
        public void onInterstitialAdVideoEnd(ATAdInfo entity) {

        }

        @Override
        public void onInterstitialAdVideoError(AdError adError) {
            LogUtils.e("onInterstitialAdVideoError:" + adError.getFullErrorInfo());
            String networkName = TopOnAdUtil.getInterstitialNetworkName(interstitialAd);
            // Playback errors are reported but change no flag and do not trigger a reload.
            reportError(networkName, adError.getCode(), adError.getDesc());
        }
    }
}
