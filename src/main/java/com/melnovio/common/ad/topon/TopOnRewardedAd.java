/*
 * Wraps a TopOn ATRewardVideoAd for one placement within ExpiringAdLoader and follows the same
 * bind, load and show cycle as the interstitial loader, with fixed rewarded event keys. doLoad
 * creates the SDK ad and its RewardedListener once. Before each load it attaches local extras
 * built from the user id and stores the tag and custom data on the listener. show records the
 * calling place on the listener, and onReward combines SDK identifiers, the time and that custom
 * data into a reward id posted on EventBus with both places. Load failures call setInvalid(true)
 * to reload at once; closing the video only clears the showing flag.
 */
package com.melnovio.common.ad.topon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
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

import java.util.HashMap;
import java.util.Map;

public class TopOnRewardedAd extends ExpiringAdLoader {
    private final Context context;
    private ATRewardVideoAd rewardedAd;
    private AdsInfo.AdListBean.AdSourceBean adSourceBean;
    /**
     * True after a failed load; setting it through setInvalid starts a reload.
     */
    private boolean bad;
    private boolean showing;
    private boolean loading;
    /**
     * Shared across loads; doLoad and show overwrite its tag, customData and place before each
     * use.
     */
    private RewardedListener listener;

    public TopOnRewardedAd(Context context, String unitPlace, AdLoadManager manager) {
        super(manager, unitPlace);
        this.context = context;
    }

    @Override
    public void setInvalid(boolean invalid) {
        this.bad = invalid;
        if (bad) {
            loadAd();
        }
    }

    @Override
    public void bindSource(AdsInfo.AdListBean.AdSourceBean adSourceBean, FrameLayout adContainer) {
        super.setAdSource(adSourceBean);
        this.adSourceBean = adSourceBean;
    }

    @Override
    public boolean show(String place, AdInfo adInfo) {
        LogUtils.i("show admob ad");
        if (isLoaded()) {
            if (showing) {
                LogUtils.i("show ad but is showing");
                return false;
            }
            reportShow(place);
            jumpToMain();
            // The place passed to show is stored on the listener so that onReward can post it
            // alongside the loader's own place.
            listener.place = place;
            setAdListener(adInfo);
            // The constructor's context must be an Activity here, or the cast throws
            // ClassCastException.
            rewardedAd.show((Activity) context);
            AnalyticsTracker.getInstance().logEvent("Ads_rewarded_show_call");
            return true;
        } else {
            LogUtils.w("show ad but not any load....");
            return false;
        }
    }

    @Override
    protected void doLoad() throws Throwable {
        if (rewardedAd == null || adSource != null) {
            if (loading) {
                LogUtils.i("loadAd but ad is loading");
                return;
            }
            if (isLoaded()) {
                loading = false;
                LogUtils.i("loadAd but ad is loaded");
                return;
            }
            // Unlike the interstitial loader, the load start is reported before the ready and
            // SDK-status checks, so an attempt that stops there is still counted.
            reportLoadStart();
            LogUtils.i("loadAd =>  " + place + " | " + adSource);

            loading = true;
            AdManager.getInstance().reportLegacy(isSplash() ? "splash" : "main", adSource.getUnit_id());
            // The listener is attached only when the ad object is first created, inside the lock,
            // so later loads keep the same listener.
            synchronized (this) {
                if (rewardedAd == null) {
                    rewardedAd = new ATRewardVideoAd(context, adSource.getUnit_id());
                    listener = new RewardedListener();
                    rewardedAd.setAdListener(listener);
                }
            }
            if (rewardedAd.isAdReady()) {
                loading = false;
                return;
            }

            ATAdStatusInfo atAdStatusInfo = rewardedAd.checkAdStatus();
            // loading stays true because the SDK's own loaded or failed callback will clear it.
            if (atAdStatusInfo != null && atAdStatusInfo.isLoading()) {
                LogUtils.i("loadAd but ad is loading");
                return;
            }

            String userId = String.valueOf(UserSession2.getInstance().getUserId());
            // customData joins the user id, the current millis and a number from 100 to 999:
            // Math.random()*900 gives 0 to just under 900, which is truncated and shifted by 100.
            // For example, user 42, millis 5000 and random 0.5 give 42, 5000 and 550, which
            // concatenate to 425000550.
            String customData = userId + System.currentTimeMillis() + ((int) (Math.random() * 900.0) + 100);
            Map<String, Object> extra = new HashMap<>();
            extra.put("user_id", userId);
            extra.put("user_custom_data", customData);
            // Attached to this load as SDK local extras under user_id and user_custom_data.
            rewardedAd.setLocalExtra(extra);
            listener.tag = "TopOn_" + place + "_" + adSourceBean.getUnit_id();
            // The listener keeps the same customData string, so onReward appends exactly what was
            // sent with this load.
            listener.customData = customData;
            rewardedAd.load();
        } else {
            LogUtils.i("loadAd but mAd = " + rewardedAd + " | sourceBean = " + adSource);
        }
    }

    @Override
    protected void onLoadError(Throwable thr) {
        super.onLoadError(thr);
        loading = false;
        reportException(thr);
    }

    @Override
    public void checkTimeout(long millis) {
        if (rewardedAd != null) {
            rewardedAd.checkAdStatus();
        }
        super.checkTimeout(millis);
    }

    @Override
    public boolean isLoaded() {
        return rewardedAd != null && rewardedAd.isAdReady();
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
        return "splash".equalsIgnoreCase(place);
    }

    @Override
    public void close() {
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

    /**
     * Fixed rewarded event names, used in place of the base class defaults.
     */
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
        return "TopOnRewarded{" +
                "mContext=" + context +
                ", unitPlace='" + place + '\'' +
                ", mAdSourceBean=" + adSource +
                ", mIsBad=" + bad +
                '}';
    }

    private class RewardedListener implements ATRewardVideoListener {
        private String customData;
        public String tag;
        public String place;

        @Override
        public void onReward(ATAdInfo entity) {
            // The show id is preferred: showId s1 gives showId_s1_<t>. Without it, a placement id
            // p1 gives netId_p1_<t1>_<t2>, with the time added twice. If both are empty, the
            // placement id value itself is used, so a null id yields null_<t>.
            String showId = entity.getShowId();
            String rewardUid;
            if (!TextUtils.isEmpty(showId)) {
                rewardUid = "showId_" + showId;
            } else {
                String networkPlacementId = entity.getNetworkPlacementId();
                rewardUid = networkPlacementId;
                if (!TextUtils.isEmpty(networkPlacementId)) {
                    rewardUid = "netId_" + networkPlacementId + "_" + System.currentTimeMillis();
                }
            }
            rewardUid = rewardUid + "_" + System.currentTimeMillis();
            // The custom data from the last doLoad ends the id, for example
            // showId_s1_<t>_425000550.
            String rewardId = rewardUid + "_" + customData;
            // Posts the loader's placement, the place given to show, the reward id and the SDK ad
            // info.
            EventBus.getDefault().post(new AdRequestTypes.RequestParams(TopOnRewardedAd.this.place, place, rewardId, entity));
        }

        @Override
        public void onRewardedVideoAdPlayStart(ATAdInfo entity) {
            LogUtils.i(tag + " onAdOpened ");
            // Marks the video as on screen so that show rejects another call until close.
            showing = true;
            EventBus.getDefault().post(new AdRequestTypes.SimpleRequest(adSource, isSplash()));
            AnalyticsTracker.getInstance().logEvent("Ads_rewarded_show_call_success");
            reportShowSuccess(TopOnAdUtil.getNetworkName(entity));
        }

        @Override
        public void onRewardedVideoAdPlayEnd(ATAdInfo entity) {

        }

        @Override
        public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo entity) {
            String networkName = TopOnAdUtil.getRewardVideoNetworkName(rewardedAd);
            reportError(networkName, adError.getCode(), adError.getDesc());
        }

        @Override
        public void onRewardedVideoAdClosed(ATAdInfo entity) {
            LogUtils.i(tag + "  onAdClosed");
            // Closing only clears showing; unlike the interstitial loader, no reload is requested
            // here.
            showing = false;
            EventBus.getDefault().post(new AdRequestTypes.TrackedRequest(adSource, isSplash(), true, adListener));
        }

        @Override
        public void onRewardedVideoAdPlayClicked(ATAdInfo entity) {
            LogUtils.i(tag + " onAdClicked ");
            Bundle bundle = new Bundle();
            bundle.putString("mainAd", tag);
            bundle.putString("userId", String.valueOf(UserSession2.getInstance().getUserId()));
            bundle.putString("ip", AppConfig.getInstance().getIpInfo().getIp());
            AnalyticsTracker.getInstance().logEventWithBundle("Ads_click", bundle);
            AnalyticsTracker.getInstance().logEvent("Ads_click-" + entity.getAdsourceId());
            EventBus.getDefault().post(new AdRequestTypes.ListenerRequest(adSource, isSplash(), TopOnRewardedAd.this));
        }

        @Override
        public void onRewardedVideoAdFailed(AdError adError) {
            LogUtils.e("onRewardedVideoAdFailed:" + adError.getFullErrorInfo());
            LogUtils.i(tag + " onAdFailedToLoad error => " + adError);
            // The loading flag is cleared before setInvalid(true), so the reload it starts is not
            // stopped by the loading guard. Every failure reloads at once.
            loading = false;
            setInvalid(true);
            reportFailWithExtras(TopOnAdUtil.parseNetworkFromError(adError), TopOnAdUtil.mapErrorCode(adError),
                    adError.getDesc(), TopOnAdUtil.buildErrorInfo(adError));
            EventBus.getDefault().post(new AdRequestTypes.LabeledRequest(adSource, isSplash(), adError.getDesc()));
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            showing = false;
            // A fresh load clears both flags, and setInvalid(false) clears bad without starting
            // another load.
            loading = false;
            LogUtils.i(tag + " onAdLoaded ");
            markLoadSuccess(TopOnAdUtil.getRewardVideoNetworkName(rewardedAd));
            setInvalid(false);
            saveLastUnitId();
        }
    }
}
