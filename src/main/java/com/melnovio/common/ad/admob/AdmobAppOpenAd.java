/*
 * Loads and shows one AdMob app-open ad, used as the splash ad, for a single activity. doLoad
 * starts an asynchronous AppOpenAd.load. AppOpenLoadCallback then either stores the ad and stamps
 * loadTime, or marks the loader invalid so the listener reloads. show displays the ad only while
 * canShow holds: an ad is held, the activity is alive, and the ad is under four hours old.
 * AppOpenContentCallback tracks the showing flag, drops the spent ad, reloads after a dismissal,
 * and posts EventBus requests and analytics events. The callbacks and the public methods share the
 * appOpenAd, loading, showing and loadTime fields.
 */
package com.melnovio.common.ad.admob;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.melnovio.common.ad.AdLoadManager;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.BaseAdLoader;
import com.melnovio.common.ad.api.AdInfo;
import com.melnovio.common.ad.api.AdRequestTypes;
import com.melnovio.network.AppConfig;
import com.melnovio.network.UserSession2;
import com.melnovio.network.entity.ad.AdsInfo;

import org.greenrobot.eventbus.EventBus;

import java.util.Date;

import analytics.AnalyticsTracker;

/**
 * Admob AppOpen Ad
 */
public class AdmobAppOpenAd extends BaseAdLoader {
    private static final String UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final String TEST_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    private AppOpenAd appOpenAd;
    private Activity activity;
    /**
     * Asked to load again whenever setInvalid(true) is called.
     */
    private AdLoadManager listener;
    /**
     * True after a failed load and false after a successful one; isInvalid reports it.
     */
    private boolean loadFailed;

    private boolean showing = false;
    /**
     * Epoch milliseconds of the last successful load; while it is 0, isLoadedWithin is false for
     * any small hour count.
     */
    private long loadTime = 0;
    /**
     * Stops doLoad from starting a second load while one is in flight; both load callbacks clear
     * it.
     */
    private boolean loading = false;
    /**
     * getAdSource returns this copy, while doLoad, canShow and the callbacks read the inherited
     * adSource field.
     */
    private AdsInfo.AdListBean.AdSourceBean sourceBean;


    public AdmobAppOpenAd(Activity activity, String place, AdLoadManager listener) {
        // The activity is what show passes to the SDK and what canShow checks for liveness.
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void setInvalid(boolean invalid) {
        this.loadFailed = invalid;
        // Only the true case asks the listener to reload; clearing the flag after a successful
        // load triggers nothing.
        if (loadFailed) {
            listener.loadAdIfNotManual();
        }
    }

    @Override
    public void bindSource(AdsInfo.AdListBean.AdSourceBean adSource, FrameLayout layout) {
        super.setAdSource(adSource);
        this.sourceBean=adSource;
    }

    @Override
    public boolean show(String place, AdInfo adInfo) {
        // Returns false while an ad is on screen or when none is fresh; no load is started here.
        if (showing || !canShow()) {
            LogUtils.w("Can not show ad. fetch ad");
            return false;
        }
        LogUtils.i("Will show ad.");
        jumpToMain();
        // Set before show so the content callbacks post TrackedRequest with this request's
        // adListener.
        setAdListener(adInfo);
        appOpenAd.show(activity);
        return true;
    }

    @Override
    protected void doLoad() throws Throwable {
        // Skips the load when a fresh ad is already held or a load is running, so a valid ad is
        // never replaced.
        if (canShow() || loading) return;
        recordStartEvent();
        AdManager.getInstance().reportLegacy("splash", adSource.getUnit_id());
        LogUtils.i("load splash ad");
        //init AppOpenAd
        AdmobHelper.ensureInitialized();
        String tag = "Admob_Splash_" + adSource.getUnit_id();

        AppOpenAd.load(
                FobApp.getAppContext(), adSource.getUnit_id(), new AdRequest.Builder().build(),
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                new AppOpenLoadCallback(tag));
        // Set only after load returns; if AppOpenAd.load throws, loading stays false and the
        // Throwable leaves doLoad.
        loading = true;
    }

    /**
     * Whether the ad was loaded less than the given number of hours ago.
     */
    private boolean isLoadedWithin(long numHours) {
        // Example: an ad loaded 5 hours ago gives 18,000,000 ms, which is not below 4 × 3,600,000
        // = 14,400,000, so the ad is stale.
        long dateDifference = (new Date()).getTime() - loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < numMilliSecondsPerHour * numHours);
    }

    public boolean canShow() {
        return appOpenAd != null && adSource != null
                && ActivityStack.getInstance().isActivityAlive(activity) && isLoadedWithin(4);
    }

    @Override
    public boolean isLoaded() {
        // Unlike canShow, this ignores the ad's age and whether the activity is still alive.
        return appOpenAd != null && adSource != null;
    }

    @Override
    public boolean isShowable() {
        // True only between onAdShowedFullScreenContent and onAdDismissedFullScreenContent.
        return showing;
    }

    @Override
    public boolean isInvalid() {
        return loadFailed;
    }

    @Override
    public boolean isSplash() {
        return true;
    }

    @Override
    public void close() {

    }

    @Override
    protected String getStartKey() {
        // The start key maps to the load event name, and getLoadKey below maps to the fail event
        // name.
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
    public AdsInfo.AdListBean.AdSourceBean getAdSource() {
        return sourceBean;
    }

    //inner class
    class AppOpenLoadCallback extends AppOpenAd.AppOpenAdLoadCallback {
        String tag;

        public AppOpenLoadCallback(String tag) {
            this.tag = tag;
        }

        @Override
        public void onAdLoaded(@NonNull AppOpenAd ad) {
            LogUtils.i("tag = " + tag + " onAppOpenAdLoaded");
            appOpenAd = ad;
            // The content callback is attached here, so it is in place before any later show call.
            appOpenAd.setFullScreenContentCallback(new AppOpenContentCallback());
            loadTime = (new Date()).getTime();
            setInvalid(false);
            loading = false;
            recordSuccessEvent();
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            LogUtils.i("tag = " + tag + " onAppOpenAdFailedToLoad LoadAdError  = > " + loadAdError);
            // Marks the loader invalid, which also asks the listener to start another load.
            setInvalid(true);
            loading = false;
            recordFailEvent(loadAdError.getMessage(), loadAdError.getCode());
        }
    }


    class AppOpenContentCallback extends FullScreenContentCallback {

        @Override
        public void onAdDismissedFullScreenContent() {
            LogUtils.i("onAdDismissedFullScreenContent");
            // Clearing the ad and showing first makes canShow false, so doLoad's early return does
            // not block the reload if tryLoad reaches doLoad.
            appOpenAd = null;
            showing = false;
            tryLoad();
            EventBus.getDefault().post(new AdRequestTypes.TrackedRequest(adSource, isSplash(), adListener));
        }


        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            LogUtils.w("onAdFailedToShowFullScreenContent");
            // The spent ad is dropped, so canShow() turns false and doLoad() fetches a new one.
            appOpenAd = null;
            // showing is not reset here because it is set only once the SDK reports the ad as
            // shown.
            EventBus.getDefault().post(new AdRequestTypes.TrackedRequest(adSource, isSplash(), adListener));
            //log
            Bundle bundle = new Bundle();
            // With no AdError the failure event is still logged, with an empty bundle.
            if (adError != null) {
                bundle.putString("splashAd_error", adError.getMessage());
            }
            AnalyticsTracker.getInstance().logEventWithBundle("Ads_failures", bundle);
        }

        @Override
        public void onAdShowedFullScreenContent() {
            LogUtils.i("onAdShowedFullScreenContent");
            //log
            Bundle bundle = new Bundle();
            bundle.putString("splashAd","Admob_Splash"+adSource.getUnit_id());
            AnalyticsTracker.getInstance().logEventWithBundle("Ads_show",bundle);
            // Set on the SDK's confirmation rather than in show, so a failed show never leaves the
            // flag true.
            showing = true;
        }

        @Override
        public void onAdClicked() {
            LogUtils.i("AdOpen_ onAdClicked ");
            //上报点击打点
            Bundle bundle = new Bundle();
            bundle.putString("openAd","AdOpen_");
            bundle.putString("userId", String.valueOf(UserSession2.getInstance().getUserId()));
            // The click event carries the session user id and the IP held by AppConfig.
            bundle.putString("ip", AppConfig.getInstance().getIpInfo().getIp());
            AnalyticsTracker.getInstance().logEventWithBundle("Ads_click",bundle);
            // Unlike the TrackedRequest posts, this request carries the loader itself.
            EventBus.getDefault().post(new AdRequestTypes.ListenerRequest(adSource, isSplash(), AdmobAppOpenAd.this));
        }
    }

}
