/*
 * Coordinates every ad placement from one shared instance. It builds loaders for the main, splash,
 * back_home and reward places, and operators for connect_result and home_banner. initAds starts
 * the third-party SDKs and requests the remote ad config, and applyAdConfig hands each place its
 * sorted sources, so the loaders shown here only receive sources through that path. Show calls for
 * main, splash, back_home, home_banner and connect_result first check a rolling one-day click
 * counter kept in preferences. Several show paths borrow from other loaders, and a separate
 * timestamp list in preferences caps native ad displays.
 */
package com.melnovio.common.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ads.AdConstants;
import app.executor.ThreadHelper;
import analytics.AnalyticsTracker;
import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.activity.ActivityStackAware;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PreferenceUtils;
import com.tordevio.core.util.TimeUtils;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.gson.reflect.TypeToken;
import com.melnovio.common.ad.admob.AdmobHelper;
import com.melnovio.common.ad.api.AdController;
import com.melnovio.common.ad.api.AdDisplayOptions;
import com.melnovio.common.ad.api.AdInfo;
import com.melnovio.common.ad.api.AdRequestTypes;
import com.melnovio.common.ad.api.AdSwitches;
import com.melnovio.common.ad.feature.PressBackShow;
import com.melnovio.common.ad.operator.BackHomeOperator;
import com.melnovio.common.ad.operator.ConnectResultOperator;
import com.melnovio.common.ad.operator.HomeBannerOperator;
import com.melnovio.common.ad.operator.MainOperator;
import com.melnovio.common.ad.operator.RewardInterstitialOperator;
import com.melnovio.common.ad.operator.RewardOperator;
import com.melnovio.common.ad.operator.RewardVideoOperator;
import com.melnovio.common.ad.operator.SplashOperator;
import com.melnovio.common.ad.patch.AdRoundLoader;
import com.melnovio.common.ad.patch.LoadScheduler;
import com.melnovio.common.ad.patch.OperatorAdLoader;
import com.melnovio.common.ad.pangle.PangleInterstitialAd;
import com.melnovio.common.ad.topon.TopOnAdUtil;
import facebook.FacebookAdUtil;
import com.melnovio.network.AppConfig;
import com.melnovio.network.ConnectManager;
import com.melnovio.network.UserSession2;
import com.melnovio.network.api.SpeedApiImpl;
import com.melnovio.network.entity.ad.AdsInfo;
import com.melnovio.network.functions.ResponseObservers;
import com.melnovio.network.functions.ResponseObserver;
import com.melnovio.report.TikReport;
import regions.RewardEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Obtained only through getInstance. The constructor registers the instance on the default
 * EventBus so that onClickAd receives click events.
 */
public class AdManager {
    private final String localConfigKey;

    /**
     * Loaders for the main, splash and back_home places. showAdInPlacement and
     * showBackHomeAdWithPlacement pass them to AdRoundLoader.checkCross in different orders.
     */
    private final AdRoundLoader mainAdLoader;
    private final AdRoundLoader splashAdLoader;
    private final AdRoundLoader backHomeAdLoader;

    private final ConnectResultOperator resultAdOperator;
    private final HomeBannerOperator homeBannerOperator;

    private final AdRoundLoader rewardAdLoader;

    /**
     * Both are public and are also exposed as AdController through getRewardAdsController and
     * getRewardInterstitialController. showRewardAdWithFallback tries the second one before any
     * other loader.
     */
    public final OperatorAdLoader rewardAdsFallbackLoader;
    public final OperatorAdLoader rewardInterstitialFallbackLoader;

    /**
     * Holds the result of the last showAdInPlacement attempt that got past the click-limit check,
     * and is read by wasLastMainShown.
     */
    private boolean lastMainShown;
    private final Map<String, Class<?>> classRegistry = new LinkedHashMap<>();
    /**
     * Toggled by pauseAds and resumeAds. isAdEnabled also requires that UserSession2 reports the
     * user as non-VIP.
     */
    boolean adEnabled = true;
    /**
     * Written by setVip and read by isVip. isAdEnabled takes VIP status from UserSession2 instead
     * of this field.
     */
    private boolean vip = false;
    /**
     * Combined in canShowAds with the proxy state from ConnectManager.
     */
    private boolean adsAllowed = true;
    private long lastAdTime;
    /**
     * Stays empty until initAds receives a non-empty Pangle id; hasPangleId reports whether that
     * has happened.
     */
    private String pangleId = "";
    /**
     * Keys carry the prefix added by setLastUnitId and getLastUnitId, followed by the place name.
     */
    private Map<String, String> lastUnitIds = new HashMap<>();
    private static final long ONE_MINUTE_MILLIS = 60_000L;
    private static final long FIVE_MINUTES_MILLIS = 300_000L;
    /**
     * Width of the rolling window used to prune click times and to judge the native display cap.
     */
    private static final long ONE_DAY_MILLIS = 86_400_000L;
    public boolean testMode = false;
    /**
     * Still written by showSplashAd after each successful splash show.
     */
    @Deprecated
    private static final String splashShowTimeKey = "SPLASH_AD_SHOW_TIME";
    /**
     * Each of these preference keys holds the time of the last successful show at its place.
     * isResultAdExpired and isHomeBannerExpired read the first two, while the reward key is only
     * written.
     */
    private static final String resultShowTimeKey = "RESULT_AD_SHOW_TIME";
    private static final String homeBannerShowTimeKey = "HOME_BANNER_AD_SHOW_TIME";
    private static final String homeRewardShowTimeKey = "HOME_REWARD_AD_SHOW_TIME";

    /**
     * Both are zero until the first config arrives. refreshRequestTimes uses that zero to tell the
     * first config apart from later ones, and each refresh method restamps its own time.
     */
    private final AtomicLong interstitialRequestTime = new AtomicLong(0);
    private final AtomicLong rewardRequestTime = new AtomicLong(0);
    private NativeAdView nativeAdView;
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Registers on EventBus before the loaders exist, then builds every loader and operator. The
     * AdRoundLoader and OperatorAdLoader instances share one LoadScheduler, while the two
     * operators are created without it.
     */
    private AdManager(Context context) {
        localConfigKey = "key_locally_config";

        // register event
        EventBus.getDefault().register(this);

        LoadScheduler scheduler = new LoadScheduler();

        // Each loader gets the shared scheduler and a constructor reference for its operator type.
        mainAdLoader = new AdRoundLoader(scheduler, MainOperator::new);
        splashAdLoader = new AdRoundLoader(scheduler, SplashOperator::new);
        backHomeAdLoader = new AdRoundLoader(scheduler, BackHomeOperator::new);
        resultAdOperator = new ConnectResultOperator();
        homeBannerOperator = new HomeBannerOperator();

        rewardAdLoader = new AdRoundLoader(scheduler, RewardVideoOperator::new);
        rewardAdsFallbackLoader = new OperatorAdLoader(scheduler, RewardOperator::new);
        rewardInterstitialFallbackLoader = new OperatorAdLoader(scheduler, RewardInterstitialOperator::new);
    }

    /**
     * Success callback for the config request made in initAds, so it runs once per config
     * response.
     */
    private void applyAdConfig(AdsInfo config) {
        ThreadHelper.runOnMainThread(AdmobHelper::ensureInitialized);
        // Place names match case-insensitively. An empty or null source list leaves that loader on
        // its previous sources. Collections.sort reorders the config's own list in place, so every
        // loader receives its AdSourceBean list by priority, highest first, e.g. priorities
        // [1, 3, 2] become [3, 2, 1].
        if (CollectionUtils.isEmpty(config.getAd_list())) return;
        // Each bean is matched against the known place names and an unknown place is ignored. A
        // place that appears twice reloads its loader once per entry.
        for (AdsInfo.AdListBean bean : config.getAd_list()) {
            if ("splash".equalsIgnoreCase(bean.getAd_place())) {
                List<AdsInfo.AdListBean.AdSourceBean> sources = bean.getAd_source();
                if (CollectionUtils.isNotEmpty(sources)) {
                    Collections.sort(sources);
                    splashAdLoader.reload(bean.getAd_place(), sources);
                    // Posts the place name in an AdKeyHolder only after the splash loader has been
                    // reloaded with a non-empty source list.
                    EventBus.getDefault().post(new AdKeyHolder(bean.getAd_place()));
                }
            } else if ("main".equalsIgnoreCase(bean.getAd_place())) {
                List<AdsInfo.AdListBean.AdSourceBean> sources = bean.getAd_source();
                if (CollectionUtils.isNotEmpty(sources)) {
                    Collections.sort(sources);
                    mainAdLoader.reload(bean.getAd_place(), sources);
                }
            } else if ("back_home".equalsIgnoreCase(bean.getAd_place())) {
                List<AdsInfo.AdListBean.AdSourceBean> sources = bean.getAd_source();
                if (CollectionUtils.isNotEmpty(sources)) {
                    Collections.sort(sources);
                    backHomeAdLoader.reload(bean.getAd_place(), sources);
                }
            } else if ("connect_result".equalsIgnoreCase(bean.getAd_place())) {
                List<AdsInfo.AdListBean.AdSourceBean> sources = bean.getAd_source();
                if (CollectionUtils.isNotEmpty(sources)) {
                    Collections.sort(sources);
                    resultAdOperator.setAdSources(sources);
                }
            } else if ("home_banner".equalsIgnoreCase(bean.getAd_place())) {
                List<AdsInfo.AdListBean.AdSourceBean> sources = bean.getAd_source();
                if (CollectionUtils.isNotEmpty(sources)) {
                    Collections.sort(sources);
                    homeBannerOperator.setAdSources(sources);
                }
            } else if ("reward_ads_main".equalsIgnoreCase(bean.getAd_place())) {
                List<AdsInfo.AdListBean.AdSourceBean> sources = bean.getAd_source();
                if (CollectionUtils.isNotEmpty(sources)) {
                    Collections.sort(sources);
                    rewardAdLoader.reload(bean.getAd_place(), sources);
                    // RewardEvent is posted only after the reward loader has been reloaded with a
                    // non-empty source list.
                    EventBus.getDefault().post(new RewardEvent());
                }
            } else if ("reward_Interstitial_main".equalsIgnoreCase(bean.getAd_place())) {
                List<AdsInfo.AdListBean.AdSourceBean> sources = bean.getAd_source();
                if (CollectionUtils.isNotEmpty(sources)) {
                    Collections.sort(sources);
                    rewardInterstitialFallbackLoader.reload(bean.getAd_place(), sources);
                }
            }

            // the reward place also feeds the reward fallback loader
            if ("reward_ads_main".equalsIgnoreCase(bean.getAd_place())) {
                List<AdsInfo.AdListBean.AdSourceBean> sources = bean.getAd_source();
                if (CollectionUtils.isNotEmpty(sources)) {
                    Collections.sort(sources);
                    rewardAdsFallbackLoader.reload(bean.getAd_place(), sources);
                }
            }
        }
        // Runs once, after every bean has been processed.
        refreshRequestTimes();
    }

    /**
     * On the first config each compareAndSet moves its time from zero to now and nothing is
     * reloaded. On any later config the compareAndSet fails, and the refresh method restamps the
     * time and asks the fallback loader to reload. Example: the first response sets both times
     * without reloading, and the second response calls both refresh methods.
     */
    private void refreshRequestTimes() {
        if (!interstitialRequestTime.compareAndSet(0, System.currentTimeMillis())) {
            refreshInterstitialRequest();
        }

        if (!rewardRequestTime.compareAndSet(0, System.currentTimeMillis())) {
            refreshRewardRequest();
        }
    }

    public void onBooleanEvent(boolean b) {
    }

    @Deprecated
    public boolean isAdLimited() {
        return false;
    }

    @Deprecated
    public boolean isAdDisabled() {
        return false;
    }

    public boolean hasPangleId() {
        return !TextUtils.isEmpty(pangleId);
    }

    public boolean isVip() {
        return vip;
    }

    /**
     * Keys carry the same "HAS_LOAD_PLASH_" prefix as setLastUnitId, so both must change
     * together.
     */
    public String getLastUnitId(String place) {
        return this.lastUnitIds.get("HAS_LOAD_PLASH_" + place);
    }
    /**
     * Shows through AdRoundLoader.checkCross for the given place. Once the click limit is reached,
     * it marks the options as clicked and not loaded and returns that result without touching
     * lastMainShown.
     */
    private boolean showAdInPlacement(String place, @NonNull AdInfo adInfo) {
        if (isOverClickLimit()) {
            LogUtils.w("showMain but overClickTimes!!!");
            return adInfo.getDisplayOptions().markClicked().markNotLoaded();
        }

        // Reset only after the click-limit check, so an over-limit call leaves the previous value
        // in place.
        lastMainShown = false;

        List<AdRoundLoader> list = new ArrayList<>();
        // Main is added even when it holds no ad, while splash and back_home join only when
        // hasLoaded is true. The list order passed to checkCross is therefore main, splash,
        // back_home.
        if (mainAdLoader != null) {
            list.add(mainAdLoader);
        }
        if (splashAdLoader != null && splashAdLoader.hasLoaded()) {
            list.add(splashAdLoader);
        }
        if (backHomeAdLoader != null && backHomeAdLoader.hasLoaded()) {
            list.add(backHomeAdLoader);
        }

        lastMainShown = AdRoundLoader.checkCross(place, list, adInfo);
        return lastMainShown;
    }

    public void preloadMain() {
        mainAdLoader.restart();
    }

    /**
     * Double-checked locking on the volatile instance field, so concurrent first calls build a
     * single AdManager using the application context from FobApp.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager(FobApp.getAppContext());
                }
            }
        }
        return instance;
    }

    @Nullable
    private List<Long> getClickTimes() {
        String json = (String) PreferenceUtils.get("ad_click_times", "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        List<Long> list = JsonUtils.fromJson(json, new TypeToken<List<Long>>() {
        }.getType());
        if (list != null && !list.isEmpty()) {
            for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
                long cur = (long) iterator.next();
                if (TimeUtils.now() - cur > ONE_DAY_MILLIS) {
                    iterator.remove();
                }
            }
        }
        return list;
    }

    /**
     * Tries the splash loader under the splash place and stamps the splash show time when it
     * succeeds. Without a splash loader, it clears the option items and marks them not loaded.
     */
    private boolean showSplashAd(int index, AdPlaceHolder adHolder) {
        if (isOverClickLimit()) {
            LogUtils.w("showSplash but overClickTimes!!!");
            return adHolder.getDisplayOptions().markClicked().markNotLoaded();
        }

        if (null != splashAdLoader) {
            boolean splashShown = splashAdLoader.showAd("splash", adHolder);
            if (splashShown) {
                PreferenceUtils.put(splashShowTimeKey, TimeUtils.now());
            } else if (index == 0) {
                if (mainAdLoader != null && mainAdLoader.hasLoaded()) {
                    // splash failed, try main ONLY IN first try!
                    splashShown = mainAdLoader.showAd("splash", adHolder);
                }
            }
            return splashShown;
        } else {
            LogUtils.w("showSplash but mSplash is null");
            return adHolder.getDisplayOptions().setItems(null).markNotLoaded();
        }
    }

    /**
     * Returns false only when the stored list has reached AdConstants.MAX_AD_LIMIT entries and its
     * first entry is at most a day old. recordNativeAdShow appends new entries and drops index 0,
     * so the first entry is the oldest. Example: a full list whose oldest entry is 20 hours old
     * returns false, and one whose oldest entry is 25 hours old returns true.
     */
    public boolean canShowNativeAd(long currentTimeMillis) {
        String json = (String) PreferenceUtils.get("native_ad_show_times", "");
        if (!json.isEmpty()) {
            List<Long> list = JsonUtils.fromJson(json, new TypeToken<List<Long>>() {
            }.getType());
            if (list.size() >= AdConstants.MAX_AD_LIMIT) {
                // to check 24hour
                long elapsed = currentTimeMillis - list.get(0);
                if (elapsed <= ONE_DAY_MILLIS) {
                    // over 30 times, and 30 times spanned 24hr, limited
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * An empty or absent click list never reaches the limit. Example: with ad_max_click at 5, five
     * clicks within the last day return true and four return false.
     */
    public boolean isOverClickLimit() {
        List<Long> list = getClickTimes();
        return CollectionUtils.isNotEmpty(list) && list.size() >= AppConfig.getInstance().getAppInfo().ad_max_click;
    }

    /**
     * A null activity is never an ad activity. Otherwise its class is checked against the AdMob,
     * Facebook and TopOn helpers in that order.
     */
    public boolean isAdActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        Class<?> clz = activity.getClass();
        return AdmobHelper.isAdActivity(clz)
                || FacebookAdUtil.isAdActivity(clz)
                || TopOnAdUtil.isAdActivity(clz);
    }

    /**
     * result_limit_time is in seconds and is scaled to milliseconds. Example: with a limit of 60
     * and the last show 30 seconds ago, 30,000 is not greater than 60,000, so the ad is not
     * expired. When the result ad has never been shown, the stored time is 0.
     */
    public boolean isResultAdExpired() {
        long lastShowTime = (long) PreferenceUtils.get(resultShowTimeKey, 0L);
        long showSpanMillis = AppConfig.getInstance().getAppInfo().result_limit_time * 1000L;
        return TimeUtils.now() - lastShowTime > showSpanMillis;
    }

    public void releaseMainAd() {
        if (this.mainAdLoader != null) {
            mainAdLoader.release();
        }
    }

    public void releaseSplashAd() {
        if (splashAdLoader != null) {
            splashAdLoader.release();
        }
    }

    public void loadHomeBanner() {
        if (this.homeBannerOperator != null) {
            homeBannerOperator.loadAd();
        }
    }

    public void preloadRewardAd() {
        if (rewardAdLoader != null) {
            rewardAdLoader.restart();
        }
    }

    // preloads main when nothing is cached, loading or blocked
    public boolean preloadMainIfNeeded() {
        // Preloads only when neither main nor splash holds an ad, main is not already loading, the
        // click limit is not reached and main has sources from the config.
        if (mainAdLoader.firstAnyAd() == null &&
                splashAdLoader.firstAnyAd() == null &&
                !mainAdLoader.isLoading() &&
                !isOverClickLimit() &&
                mainAdLoader.hasSources()) {
            preloadMain();
            return true;
        }
        return false;
    }

    public boolean isAdActivityShowing() {
        return AdmobHelper.isActivityShowing()
                || FacebookAdUtil.isActivityShowing()
                || TopOnAdUtil.isAdActivityOnTop();
    }

    /**
     * Affects only isAdEnabled; nothing else in this class reads adEnabled.
     */
    public void pauseAds() {
        adEnabled = false;
    }

    public void loadResultAd() {
        if (resultAdOperator != null) {
            resultAdOperator.loadAd();
        }
    }

    public void refreshAllRequestTimes() {
        refreshInterstitialRequest();
        refreshRewardRequest();
    }

    /**
     * The time is stamped before the block check, so a call while ads are blocked still counts as
     * a refresh but reloads nothing.
     */
    public void refreshRewardRequest() {
        rewardRequestTime.set(System.currentTimeMillis());
        if (AdSwitches.isAdBlocked()) {
            return;
        }
        if (rewardAdsFallbackLoader != null) {
            rewardAdsFallbackLoader.reloadIfNeeded();
        }
    }

    /**
     * Mirrors refreshRewardRequest for the reward-interstitial fallback loader and its own
     * timestamp.
     */
    public void refreshInterstitialRequest() {
        interstitialRequestTime.set(System.currentTimeMillis());
        if (AdSwitches.isAdBlocked()) {
            return;
        }
        if (rewardInterstitialFallbackLoader != null) {
            rewardInterstitialFallbackLoader.reloadIfNeeded();
        }
    }

    /**
     * Starts a back_home load with the given context. PressBackShow is attached only when that
     * context is both a ComponentActivity and an ActivityStackAware.
     */
    public void attachBackHome(Context context) {
        if (backHomeAdLoader != null) {
            backHomeAdLoader.loadAd(context);
            if (context instanceof ComponentActivity) {
                if (context instanceof ActivityStackAware) {
                    ComponentActivity activity = (ComponentActivity) context;
                    PressBackShow.create(activity, (ActivityStackAware) activity);
                }
            }
        }
    }

    public void loadHomeBannerInto(Context context, FrameLayout target) {
        if (this.homeBannerOperator != null) {
            homeBannerOperator.registerWithContainer(context, target);
        }
    }

    public void loadResultAdInto(Context context, FrameLayout target) {
        if (this.resultAdOperator != null) {
            resultAdOperator.registerWithContainer(context, target);
        }
    }

    public void loadRewardAdInto(Context context, FrameLayout target) {
        if (this.rewardAdLoader != null) {
            rewardAdLoader.attachViews(context, target);
        }
    }

    public void loadMainInto(Context context, FrameLayout loadingAdContainer) {
        mainAdLoader.attachViews(context, loadingAdContainer);
    }

    public boolean showSplashInto(Context context, FrameLayout loadingAdContainer) {
        if (splashAdLoader != null) {
            return splashAdLoader.attachViews(context, loadingAdContainer);
        }
        return false;
    }

    /**
     * A non-splash failure is reported as 1100 with the reason foreground. For a splash failure
     * with options, clicked takes priority and gives overClick. Otherwise, when width minus height
     * is zero or less, a positive height gives 1003 allExpired and a zero height gives 1002
     * noCache. Failing that, an itemCount of zero or less gives noLoader. Example: width 2 and
     * height 2 give 1003, width 0 and height 0 give 1002, and null options give 1100 showFail.
     */
    public void trackAdFailure(boolean isSplash, @Nullable AdDisplayOptions options) {
        String errorCode = "1100";
        String reason = "showFail";
        if (!isSplash) {
            reason = "foreground";
        } else if (options != null) {
            if(options.clicked) {
                reason = "overClick";
            } else if (options.width - options.height <= 0) {
                if (options.height > 0) {
                    errorCode = "1003";
                    reason = "allExpired";
                } else {
                    errorCode = "1002";
                    reason = "noCache";
                }
            } else if(options.itemCount <= 0) {
                reason = "noLoader";
            }
        }

        TikReport.getInstance().reportShowFail(errorCode, reason);
    }

    /**
     * 展示返回首页广告
     */
    public boolean showBackHomeAdWithPlacement(String placement, String source) {
        AdPlaceHolder adHolder = new AdPlaceHolder(placement, source) ;
        if (isOverClickLimit()) {
            LogUtils.w("showBackHome but overClickTimes!!!");
            return adHolder.getDisplayOptions().markClicked().markNotLoaded();
        }
        // Placement and source travel only in the holder, and checkCross always receives the
        // back_home place. The list order is back_home, which is always present, then main and
        // splash when they are loaded.
        List<AdRoundLoader> list = new ArrayList<>();
        if (backHomeAdLoader != null) {
            list.add(backHomeAdLoader);
        }
        if (mainAdLoader != null && mainAdLoader.hasLoaded()) {
            list.add(mainAdLoader);
        }
        if (splashAdLoader != null && splashAdLoader.hasLoaded()) {
            list.add(splashAdLoader);
        }
        return AdRoundLoader.checkCross("back_home", list, adHolder);
    }

    /**
     * Only main and splash are stopped and any other place does nothing. place must be non-null
     * because equals is called on it.
     */
    public void resetLoader(String place) {
        if (place.equals("main")){
            if (null != mainAdLoader){
                mainAdLoader.stop();
            }
        }

        if (place.equals("splash")){
            if (null != splashAdLoader){
                splashAdLoader.stop();
            }
        }
    }

    /**
     * 展示首页底部广告
     */
    public boolean showHomeBannerAd() {
        AdPlaceHolder adHolder = new AdPlaceHolder(null);

        if (isOverClickLimit()) {
            LogUtils.w("showHomeBanner but overClickTimes!!!");
            return adHolder.getDisplayOptions().markClicked().markNotLoaded();
        }

        if (this.homeBannerOperator != null) {
            // The holder serves only the over-limit and missing-operator results, and showAd
            // receives null in its place.
            boolean result = homeBannerOperator.showAd("home_banner", null);
            if (result) {
                PreferenceUtils.put(homeBannerShowTimeKey, TimeUtils.now());
            }
            return result;
        } else {
            return adHolder.getDisplayOptions().setItems(null).markNotLoaded();
        }
    }

    /**
     * Error callback for the config request in initAds. It only logs, so the loaders keep whatever
     * sources they had before.
     */
    private static void logConfigError(Throwable throwable) throws Exception {
        LogUtils.w("parse ad config error =>" + throwable);
    }

    /**
     * 展示首页激励视频
     */
    public boolean showRewardAd(String placement) {
        // Unlike the interstitial show paths, this one performs no click-limit check before
        // showing.
        AdPlaceHolder adHolder = new AdPlaceHolder(placement);
        if (this.rewardAdLoader != null) {
            boolean result = rewardAdLoader.showAd("reward_ads_main", adHolder);
            if (result) {
                PreferenceUtils.put(homeRewardShowTimeKey, TimeUtils.now());
            }
            return result;
        } else {
            return adHolder.getDisplayOptions().setItems(null).markNotLoaded();
        }
    }

    public void closeConnectResult() {
        if (resultAdOperator != null) {
            resultAdOperator.closeConnectResult();
        }
    }

    /**
     * banner_limit_time is in seconds. This follows the same expiry rule as isResultAdExpired,
     * using the home banner show time.
     */
    public boolean isHomeBannerExpired() {
        long lastShowTime = (long) PreferenceUtils.get(homeBannerShowTimeKey, 0L);
        long showSpanMillis = AppConfig.getInstance().getAppInfo().banner_limit_time * 1000L;
        return TimeUtils.now() - lastShowTime > showSpanMillis;
    }

    /**
     * 统计已缓存广告数量
     * @return [reward条数, interstitial条数, main条数]
     */
    public int[] getCachedAdCounts() {
        // Any throwable stops the filling, so the counts not yet set stay zero. Example: if the
        // second count throws, the result is [reward count, 0, 0].
        int[] counts = new int[3];
        try {
            counts[0] = rewardAdsFallbackLoader.countReadyAds();
            counts[1] = rewardInterstitialFallbackLoader.countReadyAds();
            counts[2] = mainAdLoader.countReadyAds()
                      + splashAdLoader.countReadyAds()
                      + backHomeAdLoader.countReadyAds();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return counts;
    }

    public boolean showResultAd(FrameLayout advertContainer) {
        AdPlaceHolder adHolder = new AdPlaceHolder(null);
        if (isOverClickLimit()) {
            LogUtils.w("showResultHome but overClickTimes!!!");
            return adHolder.getDisplayOptions().markClicked().markNotLoaded();
        }

        if (this.resultAdOperator != null) {
            // The container is set before showAd so the operator has a target when it shows. The
            // show time is stored only on success.
            resultAdOperator.setContainer(advertContainer);
            boolean result = resultAdOperator.showAd("connect_result", adHolder);
            if (result) {
                PreferenceUtils.put(resultShowTimeKey, TimeUtils.now());
            }
            return result;
        } else {
            return adHolder.getDisplayOptions().setItems(null).markNotLoaded();
        }
    }

    /**
     * Tries the reward-interstitial fallback loader first for any priorityPlace, without a
     * click-limit check, and logs an analytics event chosen by the place. Otherwise it falls back
     * to showAdInPlacement, which applies the click limit and the main, splash and back_home
     * loaders.
     */
    public boolean showRewardAdWithFallback(String priorityPlace, String realPlace) {
        AdPlaceHolder holder = new AdPlaceHolder(realPlace);

        // first.. no matter what places..  force  inter !!

        if(rewardInterstitialFallbackLoader != null && rewardInterstitialFallbackLoader.showAd(priorityPlace, holder)) {

            if("reward_ads_main".equals(priorityPlace)) {
                // 激励广告优先inter
                AnalyticsTracker.getInstance().logEvent("Ads_rewarded_fallback_show_rw_inter");
            } else if("reward_Interstitial_main".equals(priorityPlace)) {
                AnalyticsTracker.getInstance().logEvent("Ads_rewarded_inter_fallback_show_self");
            }

            return true;
        }


        // On failure the holder is marked not loaded and that result is returned. No fallback
        // event is logged in this case.
        if (!showAdInPlacement(priorityPlace, holder)) {
            return holder.getDisplayOptions().markNotLoaded();
        }

        if("reward_ads_main".equals(priorityPlace)) {
            AnalyticsTracker.getInstance().logEvent("Ads_rewarded_fallback_show");
        } else if("reward_Interstitial_main".equals(priorityPlace)) {
            AnalyticsTracker.getInstance().logEvent("Ads_rewarded_inter_fallback_show");
        }

        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickAd(AdRequestTypes.ListenerRequest ad) {
        List<Long> list = getClickTimes();
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(TimeUtils.now());
        if (list.size() == AppConfig.getInstance().getAppInfo().ad_max_click) {
            LogUtils.w("click over max times");

            String adId = AdmobHelper.getCachedAdId();
            TikReport.getInstance().getAdClickBuilder()
                    .start().clickTimes(list.size()).setAdId(adId).build().send();

            SpeedApiImpl.getDefault().reportEvent(
                    adId, ResponseObserver.AdClickCallback.create());
        }
        PreferenceUtils.put("ad_click_times", JsonUtils.toJson(list));
    }

    /**
     * Only the first attempt, type 0, reports a splash failure to trackAdFailure.
     */
    public boolean showSplash(int type, String key) {
        AdPlaceHolder adHolder = new AdPlaceHolder(key);
        boolean result = showSplashAd(type, adHolder);
        if (!result) {
            if(type == 0) {
                trackAdFailure(true, adHolder.getDisplayOptions());
            }
        }
        return result;
    }

    public void releaseBackHome() {
        if (backHomeAdLoader != null) {
            backHomeAdLoader.release();
        }
    }

    public void unregisterHomeBanner() {
        if (homeBannerOperator != null) {
            homeBannerOperator.unregister();
        }
    }

    /**
     * TopOn is initialized on every call, while Pangle and Facebook start only when their ids are
     * non-empty. The config request is made last, and its response reaches applyAdConfig or
     * logConfigError.
     */
    public void initAds(Context context, boolean isVIP, String pgnId, String facebookId, String toponAppId, String toponAppKey) {
        LogUtils.i("initAdData isVip => " + isVIP + " | pgnId = " + pgnId + " | facebookId = " + facebookId);

        TopOnAdUtil.initAds(context, toponAppId, toponAppKey);
        if (!TextUtils.isEmpty(pgnId)) {
            pangleId = pgnId;
            PangleInterstitialAd.initSdk(context, pgnId);
        }

        if (!TextUtils.isEmpty(facebookId)) {
            FacebookAdUtil.init(context);
        }

        SpeedApiImpl.getDefault().loadAds(ResponseObservers.create(AdManager.this::applyAdConfig, AdManager::logConfigError));
    }

    public void releaseRewardAd() {
        if (this.rewardAdLoader != null) {
            rewardAdLoader.release();
        }
    }

    public static Class<?> getAdActivityClass() {
        return AdActivity.class;
    }

    /**
     * Uses the same prefix as getLastUnitId, so the two must change together.
     */
    public void setLastUnitId(String place, String unitId) {
        this.lastUnitIds.put("HAS_LOAD_PLASH_" + place, unitId);
    }

    public void setNativeAdView(NativeAdView nativeAdView) {
        this.nativeAdView = nativeAdView;
    }

    public void setAdsAllowed(boolean allowed) {
        adsAllowed = allowed;
    }

    /**
     * Example: with ads not allowed and the proxy running, this returns false; any other
     * combination returns true.
     */
    public boolean canShowAds() {
        return adsAllowed || !ConnectManager.getInstance().isProxyRunning();
    }

    public void resumeAds() {
        adEnabled = true;
    }

    public boolean isAdEnabled() {
        return !UserSession2.getInstance().isVip() && adEnabled;
    }

    public void setVip(boolean z) {
        vip = z;
    }

    @Deprecated
    public void reportLegacy(String page, String uniqueness) {
    }

    /**
     * volatile makes the double-checked read in getInstance see a fully constructed instance.
     */
    private static volatile AdManager instance;


    public boolean showBackHomeAd() {
        return showBackHomeAdWithPlacement(null, null);
    }

    public boolean showRewardAdDefault() {
        return showRewardAd(null);
    }

    public void prepareHomeBanner() {
        if (homeBannerOperator != null) {
            homeBannerOperator.prepare();
        }
    }

    /**
     * Finishes every activity on the stack that isAdActivity matches.
     */
    public void finishAdActivities() {
        ActivityStack.getInstance().finishMatching(new ActivityStack.ActivityFilter() {
            @Override
            public boolean matches(Activity activity) {
                return isAdActivity(activity);
            }
        });
    }

    public boolean showMainAdDefault() {
        return showMainAd(AdPlaceHolder.createEmpty());
    }

    public boolean showMainAd(AdPlaceHolder placeHolder) {
        return showAdInPlacement("main", placeHolder);
    }

    public NativeAdView getNativeAdView() {
        return  nativeAdView;
    }

    public AdController getRewardInterstitialController() {
        return  rewardInterstitialFallbackLoader;
    }

    public boolean showSplashDefault(int type) {
        return showSplash(type, null);
    }


    public AdController getRewardAdsController() {
        return  rewardAdsFallbackLoader;
    }

    /**
     * True when the reward loader holds any ad, while isRewardAdReady defers to the loader's own
     * isReady check.
     */
    public boolean hasRewardAdLoaded() {
        return  rewardAdLoader.firstAnyAd() != null;
    }

    public boolean showBackHomeDefault() {
        return showBackHomeAd();
    }

    public boolean isRewardAdReady() {
        return  rewardAdLoader.isReady();
    }

    public boolean wasLastMainShown() {
        return lastMainShown;
    }

    public boolean isHomeBannerLoaded() {
        if (this.homeBannerOperator != null) {
            return homeBannerOperator.isLoaded();
        }
        return false;
    }

    public void unregisterResultAd() {
        if (resultAdOperator != null) {
            resultAdOperator.unregister();
        }
    }

    /**
     * Keeps a sliding window of native show times. When the stored list already holds at least
     * MAX_AD_LIMIT entries, the oldest is dropped before the new time is appended. If nothing is
     * stored, a one-entry list is saved. If stored JSON parses to an empty or null list, nothing
     * is written.
     */
    public void recordNativeAdShow(long currentTimeMillis) {
        String json = (String) PreferenceUtils.get("native_ad_show_times", "");
        if (!json.isEmpty()) {
            List<Long> list = JsonUtils.fromJson(json, new TypeToken<List<Long>>() {
            }.getType());
            if (!CollectionUtils.isEmpty(list)) {
                if (list.size() >= AdConstants.MAX_AD_LIMIT) {
                    list.remove(0);
                }
                list.add(currentTimeMillis);
                PreferenceUtils.put("native_ad_show_times", JsonUtils.toJson(list));
            }
            return;
        }
        List<Long> list = new ArrayList<>();
        list.add(currentTimeMillis);
        PreferenceUtils.put("native_ad_show_times", JsonUtils.toJson(list));
    }
}
