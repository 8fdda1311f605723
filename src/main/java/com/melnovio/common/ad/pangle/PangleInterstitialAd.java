/*
 * Loads and shows a Pangle full-screen interstitial through the PAG SDK as an ExpiringAdLoader.
 * bindSource must run first, because it builds the AdSlot and both callbacks from the source's
 * unit id, and doLoad does nothing without them. A successful load stores the PAGInterstitialAd,
 * which is what isLoaded checks and show presents. The interaction listener posts EventBus
 * requests on show, click and dismiss. Dismiss and timeout both clear the stored ad, and
 * setInvalid(true) both flags the loader and starts a new load.
 */
package com.melnovio.common.ad.pangle;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.activity.TTFullScreenExpressVideoActivity;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadCallback;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdLoadManager;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.ExpiringAdLoader;
import com.melnovio.common.ad.api.AdInfo;
import com.melnovio.common.ad.api.AdRequestTypes;
import com.melnovio.common.ad.topon.TopOnAdUtil;
import com.melnovio.network.entity.ad.AdsInfo;

import org.greenrobot.eventbus.EventBus;

import analytics.AnalyticsTracker;

public class PangleInterstitialAd extends ExpiringAdLoader {
    /**
     * Must be an Activity, since show casts it both to check isFinishing and to present the ad.
     */
    private final Context context;


    private AdSlot adSlot;
    /**
     * Set only through setInvalid and returned by isInvalid; it becomes true after a null load
     * result or error code 20001.
     */
    private boolean needLoad;
    private LoadCallback loadCallback;
    private InteractionListener interactionListener;
    /**
     * Non-null while a loaded ad is held; set in onAdLoaded, cleared on dismiss and on timeout.
     */
    private PAGInterstitialAd interstitialAd;


    /**
     * Any Throwable from init is caught and logged so the caller continues, and the success and
     * fail callbacks ignore the outcome.
     */
    public static void initSdk(Context context, String appId) {
        try {
            PAGSdk.init(context,
                    new PAGConfig.Builder()
                            .setGDPRConsent(TopOnAdUtil.getGdprConsentStatus(context))
                            .appId(appId)
                            .supportMultiProcess(false)
                            .setChildDirected(0)
                            .build(), new PAGSdk.PAGInitCallback() {
                        @Override
                        public void success() {
                        }

                        @Override
                        public void fail(int code, String msg) {
                        }
                    });
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.w("init pgn error => " + e);
        }

    }

    public PangleInterstitialAd(Context context, String place, AdLoadManager manager) {
        super(manager, place);
        this.context = context;
    }

    @Override
    public boolean isLoaded() {
        LogUtils.i("Ad", "isLoaded => " + (interstitialAd != null));
        return interstitialAd != null;
    }

    @Override
    public void setInvalid(boolean invalid) {
        // Passing true also calls loadAd at once, so every path that marks the loader invalid also
        // retries the load.
        needLoad = invalid;
        if (invalid) loadAd();
    }


    @Override
    public void bindSource(AdsInfo.AdListBean.AdSourceBean bean, FrameLayout layout) {
        super.setAdSource(bean);
        // With a null bean the slot and callbacks keep their previous values, which are null on a
        // first bind, leaving doLoad inert.
        if (bean != null) {
            adSlot = new AdSlot.Builder()
                    .setCodeId(bean.getUnit_id())
                    .build();
            // Both callbacks get the same tag, for example "Pgn_FullScreen_123" for unit id 123,
            // which is used only in log lines.
            loadCallback = new LoadCallback("Pgn_FullScreen_" + bean.getUnit_id());
            interactionListener = new InteractionListener("Pgn_FullScreen_" + bean.getUnit_id());
        }
    }

    @Override
    public boolean show(String place, AdInfo adInfo) {
        // Without a held ad, or with the host activity finishing, a load is requested instead so a
        // later show can succeed.
        if (!isLoaded() || ((Activity) context).isFinishing()) {
            LogUtils.w("Ad", "show ad but not any load....");
            tryLoad();
            return false;
        }
        LogUtils.i("show ad");
        // Reporting, the main-screen jump and the listener setup all happen before the SDK show
        // call, so they are in place before any show callback fires.
        reportShow(place);
        jumpToMain();
        setAdListener(adInfo);
        interstitialAd.show((Activity) context);
        return true;
    }

    @Override
    protected void doLoad() throws Throwable {

        // Both fields are set together by bindSource only when it gets a non-null bean.
        if (adSlot != null && loadCallback != null) {
            reportLoadStart();
            PAGInterstitialRequest request = new PAGInterstitialRequest();
            // Only the code id is sent; the result arrives asynchronously in loadCallback.
            PAGInterstitialAd.loadAd(adSlot.getCodeId(), request, loadCallback);
        }
    }

    /**
     * The SDK activity that hosts the full-screen ad; the two helpers below compare against it or
     * look for it on the ActivityStack.
     */
    public static Class<?> getActivityClass() {
        return TTFullScreenExpressVideoActivity.class;
    }

    public static boolean isActivityClass(Class<?> cls) {
        return getActivityClass().equals(cls);
    }

    public static boolean isActivityShowing() {
        return ActivityStack.getInstance().containsActivity(getActivityClass());
    }

    @Override
    protected String getSuccessKey() {
        return getSuccessEventName();
    }

    @Override
    protected String getStartKey() {
        return getLoadEventName();
    }

    @Override
    protected String getLoadKey() {
        return getFailEventName();
    }

    @Override
    public boolean isSplash() {
        return "splash".equals(place);
    }

    @Override
    public boolean isInvalid() {
        return needLoad;
    }

    @Override
    public boolean isShowable() {
        // Always false regardless of load state; readiness is reported by isLoaded.
        return false;
    }

    @Override
    protected void onTimeout() throws Throwable {
        // Dropping the ad makes isLoaded false, so the next show triggers a load.
        interstitialAd = null;
    }

    @Override
    public void release() {

    }

    @Override
    public void close() {
        //关闭目前的由广告启动的activity
        ActivityStack.getInstance().finishMatching(new ActivityStack.ActivityFilter() {
            @Override
            public boolean matches(Activity activity) {
                return AdManager.getInstance().isAdActivity(activity);
            }
        });
    }

    class LoadCallback implements PAGInterstitialAdLoadCallback {
        String adId;

        public LoadCallback(String adId) {
            this.adId = adId;
        }

        @Override
        public void onAdLoaded(PAGInterstitialAd pagInterstitialAd) {
            // A null result is treated like a failure and starts a reload through setInvalid.
            if (pagInterstitialAd == null) {
                setInvalid(true);
                return;
            }
            setInvalid(false);
            interstitialAd = pagInterstitialAd;
            // interactionListener is never null here, because bindSource creates it alongside
            // loadCallback.
            interstitialAd.setAdInteractionListener(interactionListener);
            markLoadSuccess("pgn_video_ad");
        }


        @Override
        public void onError(@NonNull PAGErrorModel pagErrorModel) {
            String eStr = pagErrorModel.getErrorMessage();
            int code = pagErrorModel.getErrorCode();
            LogUtils.i("Ad", adId + "  onNoAD => " + eStr + " | code = > " + code);
            reportFailCode("pangel", code, eStr);
            // Only error code 20001 marks the loader invalid and reloads; every other code is only
            // logged and reported.
            if (code == 20001) {
                setInvalid(true);
            }
        }
    }

    class InteractionListener implements PAGInterstitialAdInteractionListener {
        String adId;

        public InteractionListener(String adId) {
            this.adId = adId;
        }

        @Override
        public void onAdShowed() {
            LogUtils.i("Ad", adId + "  onADShow");
            EventBus.getDefault().post(new AdRequestTypes.SimpleRequest(adSource, isSplash()));

            AnalyticsTracker.getInstance().logEvent("Ads_show_call_success");
            reportShowSuccess("pgn_video_ad");
        }

        @Override
        public void onAdClicked() {
            LogUtils.i("Ad", adId + "  onADClicked  ");
            EventBus.getDefault().post(new AdRequestTypes.ListenerRequest(adSource, isSplash(), PangleInterstitialAd.this));
        }

        @Override
        public void onAdDismissed() {

            // Non-splash places preload the next ad when AdManager allows ads; splash places never
            // reload here.
            if (!isSplash() && AdManager.getInstance().canShowAds()) tryLoad();
            interstitialAd = null;
            LogUtils.i("Ad", adId + "  onADDismiss");
            // Carries adListener, the one setAdListener installed in show, so receivers can pass
            // the close on.
            EventBus.getDefault().post(new AdRequestTypes.TrackedRequest(adSource, isSplash(), adListener));
        }
    }
}
