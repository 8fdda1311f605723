/*
 * Drives one interstitial through load, show and dismiss for an ExpiringAdLoader base. doLoad
 * starts an SDK load that the inner Listener completes: onAdLoaded stores the ad, while onError
 * drops it and, on no fill, marks the loader invalid and loads again. show reports the show, hands
 * the ad listener over and calls the SDK; the displayed and dismissed callbacks turn showing on
 * and off and post AdRequestTypes events on EventBus, which AdOverlay, for one, reacts to. The
 * loading, showing and needLoad flags are shared by these callbacks, setInvalid and onTimeout.
 */
package facebookad;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdLoadManager;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.ExpiringAdLoader;
import com.melnovio.common.ad.api.AdInfo;
import com.melnovio.common.ad.api.AdRequestTypes;
import com.melnovio.network.entity.ad.AdsInfo;

import org.greenrobot.eventbus.EventBus;

import analytics.AnalyticsTracker;

/**
 * Interstitial loader for the Meta Audience Network. A non-null interstitialAd means loaded; it is
 * cleared on load failure, once the ad is on screen, and on timeout. The context must be an
 * Activity: the SDK opens its ad screen from it.
 */
public class FacebookInterstitialAd extends ExpiringAdLoader {

    /**
     * Used as the SDK context of every InterstitialAd this loader creates, and held for the
     * loader's whole life.
     */
    private final Context context;
    private InterstitialAd interstitialAd;
    /**
     * True from onInterstitialDisplayed until onInterstitialDismissed; show refuses while it is
     * set, and isShowable reports it.
     */
    private boolean showing;
    /**
     * True from a started SDK load until onAdLoaded, onError or onLoadError clears it; doLoad
     * starts no second load meanwhile.
     */
    private boolean loading;
    /**
     * Written only by setInvalid: true after a no-fill error until the next successful load clears
     * it.
     */
    private boolean needLoad;

    public FacebookInterstitialAd(Context context, String place, AdLoadManager manager) {
        super(manager, place);
        this.context = context;
    }

    /**
     * true marks this loader invalid (see isInvalid) and starts another load. false only clears
     * that mark.
     */
    @Override
    public void setInvalid(boolean invalid) {
        needLoad = invalid;
        if (invalid) loadAd();
    }

    @Override
    public void bindSource(AdsInfo.AdListBean.AdSourceBean bean, FrameLayout layout) {
        // Only records the ad source; an interstitial has no view, so layout is not used.
        super.setAdSource(bean);
    }

    @Override
    public boolean show(String layer, AdInfo adInfo) {
        // Refuses when no ad is held or one is on screen; false means nothing was shown.
        if (!isLoaded() || showing) {
            LogUtils.w("Ad", "show facebook ad but not any load....");
            return false;
        }
        reportShow(layer);
        jumpToMain();
        // Set before show(), so the dismiss callback posts it.
        setAdListener(adInfo);
        interstitialAd.show();
        AnalyticsTracker.getInstance().logEvent("Ads_show_call");
        return true;
    }

    @Override
    protected void doLoad() throws Throwable {
        // Three guards, each of which only logs: no source bound yet through bindSource, a load in
        // flight, or an unshown ad still held.
        if (adSource == null || loading || isLoaded()) {
            LogUtils.i("Ad", "facebook loadAd but no source or ad is loading/loaded");
            return;
        }
        reportLoadStart();
        // A fresh SDK object for every load; it becomes interstitialAd only once onAdLoaded hands
        // it back.
        InterstitialAd ad = new InterstitialAd(context, adSource.getUnit_id());
        // The tag, e.g. Fb_Interstitial_u1 for unit id u1, prefixes every log line of this load's
        // callbacks.
        ad.loadAd(ad.buildLoadAdConfig().withAdListener(new Listener("Fb_Interstitial_" + adSource.getUnit_id())).build());
        // Set only once loadAd has returned without throwing.
        loading = true;
    }

    @Override
    protected void onLoadError(Throwable throwable) {
        // super runs first; clearing loading afterwards keeps doLoad's guard from refusing the
        // next load.
        super.onLoadError(throwable);
        loading = false;
        reportException(throwable);
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd != null;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isShowable() {
        return showing;
    }

    @Override
    public boolean isInvalid() {
        return needLoad;
    }

    @Override
    public boolean isSplash() {
        // Only the place string "splash" counts; the result travels on every AdRequestTypes event
        // this loader posts.
        return "splash".equals(place);
    }

    /**
     * Finishes every activity that AdManager treats as an ad activity, not only the one this
     * loader opened.
     */
    @Override
    public void close() {
        ActivityStack.getInstance().finishMatching(new ActivityStack.ActivityFilter() {
            @Override
            public boolean matches(Activity activity) {
                return AdManager.getInstance().isAdActivity(activity);
            }
        });
    }

    /**
     * Does nothing: a held interstitialAd is not destroyed here, only dropped by the callbacks and
     * onTimeout.
     */
    @Override
    public void release() {
    }

    @Override
    protected void onTimeout() throws Throwable {
        // Only forgets the ad; the loading and needLoad flags are left as they are.
        interstitialAd = null;
    }

    /**
     * The base class takes its analytics event names through these three keys: the start key is
     * the load event, the success key the success event and the load key the fail event.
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
     * One listener per load, carrying that load's tag; as an inner class its callbacks write the
     * loader's fields directly.
     */
    class Listener implements InterstitialAdListener {
        final String tag;

        Listener(String tag) {
            this.tag = tag;
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // The cast holds because this listener is attached only to the InterstitialAd built in
            // doLoad.
            interstitialAd = (InterstitialAd) ad;
            // A fresh ad starts as not shown, whatever an earlier ad left behind.
            showing = false;
            loading = false;
            LogUtils.i("Ad", tag + " onAdLoaded");
            markLoadSuccess("facebook");
            // Clears the invalid mark left by an earlier no-fill.
            setInvalid(false);
            saveLastUnitId();
        }

        @Override
        public void onError(Ad ad, AdError error) {
            interstitialAd = null;
            // Both fields are cleared before the no-fill branch below, whose setInvalid(true)
            // reloads at once; doLoad would refuse that load while loading or an ad was still set.
            loading = false;
            LogUtils.i("Ad", tag + " onError => " + error.getErrorMessage() + " | code = " + error.getErrorCode());
            reportFailCode("facebook", error.getErrorCode(), error.getErrorMessage());
            // Only no fill marks the loader invalid and reloads; other error codes start no reload
            // from this class.
            if (error.getErrorCode() == AdError.NO_FILL_ERROR_CODE) {
                setInvalid(true);
            }
            // Posted for every error, no fill or not, with the SDK message attached.
            EventBus.getDefault().post(new AdRequestTypes.LabeledRequest(adSource, isSplash(), error.getErrorMessage()));
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            LogUtils.i("Ad", tag + " onInterstitialDisplayed");
            showing = true;
            EventBus.getDefault().post(new AdRequestTypes.SimpleRequest(adSource, isSplash()));
            AnalyticsTracker.getInstance().logEvent("Ads_show_call_success");
            reportShowSuccess("facebook");
            // The shown ad is released, so isLoaded turns false and a fresh one may be loaded.
            interstitialAd = null;
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            LogUtils.i("Ad", tag + " onLoggingImpression");
        }

        @Override
        public void onAdClicked(Ad ad) {
            LogUtils.i("Ad", tag + " onAdClicked");
            // Unlike the other events, this one carries the loader itself.
            EventBus.getDefault().post(new AdRequestTypes.ListenerRequest(adSource, isSplash(), FacebookInterstitialAd.this));
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            LogUtils.i("Ad", tag + " onInterstitialDismissed");
            // Clearing showing here is what lets show accept the next loaded ad.
            showing = false;
            // CustomAdActivity finishes when it receives this event.
            EventBus.getDefault().post(new AdRequestTypes.TrackedRequest(adSource, isSplash(), adListener));
        }
    }
}
