/*
 * Base for per-place ad managers, where a subclass supplies the place name and builds one loader
 * per source config. Context and sources arrive through register, the setAdSources variants and
 * ensureRegistered. Each of these runs checkLoad, which rebuilds the ordered loader list, reuses
 * cached loaders by unit id and normally starts loadAd. loadAd passes a chain of gates, then loads
 * either the fixed index in manual mode, or the last-used unit followed by the first usable loader
 * in list order. Lookups run expiry checks first and prefer a loaded loader over a loading one.
 * showAd shows whatever findAnyAd picks.
 */
package com.melnovio.common.ad;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.melnovio.common.ad.admob.AdMobInterstitialAd;
import com.melnovio.common.ad.admob.AdMobLegacyAd;
import com.melnovio.common.ad.admob.AdMobRewardedAd;
import com.melnovio.common.ad.api.AdInfo;
import com.melnovio.network.UserSession2;
import com.melnovio.network.entity.ad.AdsInfo;

import app.ads.AdTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AdLoadManager {

    /**
     * Ordered list that loadAd walks and every lookup scans, so the order of adSources decides
     * which loader tries first and which loaded one is returned. checkLoad clears and refills it,
     * and unregister removes entries from it in place.
     */
    protected List<AdLoader> adLoaders = new ArrayList<>();

    /**
     * Null until register, registerWithContainer, ensureRegistered or setAdSourcesWithContext sets
     * it, and unregister nulls it again. It is passed to createLoader. While it is null, checkLoad
     * only builds loaders for interstitial or reward-video sources.
     */
    private Context context;

    /**
     * Source configs in the order checkLoad builds loaders. When null or empty, checkLoad returns
     * without touching adLoaders.
     */
    private List<AdsInfo.AdListBean.AdSourceBean> adSources;

    /**
     * Handed to bindSource only when a loader is first created, so a container set later does not
     * reach loaders already cached in loadersByUnit.
     */
    private FrameLayout adContainer;

    /**
     * Cache by unit id, so checkLoad reuses loaders when rebuilding adLoaders. checkLoad drops the
     * entries that the rebuilt list no longer holds, and unregister removes entries.
     */
    private final Map<String, AdLoader> loadersByUnit = new ConcurrentHashMap<>();

    /**
     * Receives the report calls that ExpiringAdLoader forwards through getReporter, and the
     * manual-mode notices from loadAd.
     */
    private AdReportCallback reporter = new AdReporter();

    /**
     * Clears every invalid flag, so loadAd no longer skips those loaders.
     */
    private void clearBadAds() {
        LogUtils.i("clearBadAds ");
        for (AdLoader adLoader : adLoaders) {
            adLoader.setInvalid(false);
        }
    }

    /**
     * The place name selects behaviour in this class. connect_result and home_banner get expiry
     * gates. reward_ads_main gets its own block reason and no automatic load in checkLoad. splash,
     * main, home_banner and connect_result decide which close method acts.
     */
    protected abstract String getPlace();

    /**
     * True for any place except connect_result and home_banner, and those two may load only once
     * AdManager reports their ad as expired. Example: place home_banner with isHomeBannerExpired
     * false makes both sides of the return false, so loadAd stops.
     */
    private boolean canLoadNow() {
        boolean isConnectResultExpire = getPlace().equals("connect_result") && AdManager.getInstance().isResultAdExpired();
        boolean isHomeBannerExpire = getPlace().equals("home_banner") && AdManager.getInstance().isHomeBannerExpired();
        return (!getPlace().equals("connect_result") && !getPlace().equals("home_banner")) || (isConnectResultExpire || isHomeBannerExpire);
    }

    /**
     * Each guard only logs and returns, checked in this order: no loaders, a trial session,
     * AdManager forbidding ads, the place not yet expired, then a non-empty block reason.
     */
    public void loadAd() {
        if (CollectionUtils.isEmpty(adLoaders)) {
            LogUtils.i("LoadAd[x] ==" + getPlace() + "=> no ad loaders");
            return;
        }
        if (UserSession2.getInstance().isTrial()) {
            LogUtils.i("LoadAd[x] ==" + getPlace() + "=> premium user");
            return;
        }
        if (!AdManager.getInstance().canShowAds()) {
            LogUtils.i("LoadAd[x] ==" + getPlace() + "=> cannot load after vpn connected");
            return;
        }
        if (!canLoadNow()) {
            LogUtils.i("LoadAd[x] ==" + getPlace() + "=> native ad and cannot load");
            return;
        }
        String blockReason = getBlockReason();
        if (!TextUtils.isEmpty(blockReason)) {
            LogUtils.i("LoadAd[x] ==" + getPlace() + "=> " + blockReason);
            return;
        }
        // Manual mode never walks the list. Only the loader at fixedIndex is considered, and the
        // method returns after it.
        if (manualLoad) {
            // The default fixedIndex of -1 falls through to onReset until setFixedIndex picks an
            // index inside the list.
            if (fixedIndex >= 0 && fixedIndex < adLoaders.size()) {
                AdLoader adLoader = adLoaders.get(fixedIndex);
                // A loader that is already loading or loaded is not restarted, and the reporter is
                // told through onDismiss instead.
                if (!adLoader.isLoading() && !adLoader.isLoaded())
                    adLoader.tryLoad();
                else {
                    getReporter().onDismiss(adLoader);
                }
            } else {
                getReporter().onReset();
            }
            return;
        }
        // Unit id stored for this place by ExpiringAdLoader.saveLastUnitId. The end of this method
        // sets it back to empty.
        String unitId = AdManager.getInstance().getLastUnitId(getPlace());
        boolean flag = manualLoad;
        boolean isLastPriority = false;
        // 优先尝试加载上次使用的广告单元
        if (!flag && !TextUtils.isEmpty(unitId)) {
            for (AdLoader adLoader : adLoaders) {
                // Only a loader whose unit matches and that is neither invalid nor loaded is
                // tried, and a loader still loading is not excluded.
                if (adLoader.isInvalid() || adLoader.isLoaded() || !unitId.equals(adLoader.getAdSource().getUnit_id()))
                    continue;
                LogUtils.i("load last unit id => " + adLoader.getAdSource());
                // For loaders built on BaseAdLoader, tryLoad is true when doLoad returned without
                // throwing.
                flag = adLoader.tryLoad();
                if (flag) {
                    if (adLoader.getAdSource() != null) {
                        // Compares against the priority of the final loader in the list. Example:
                        // with priorities 1, 2, 3, starting the loader with 3 makes isLastPriority
                        // true, while a start at 2 leaves it false.
                        isLastPriority = adLoader.getAdSource().getPriority() == adLoaders.get(adLoaders.size() - 1).getAdSource().getPriority();
                    }
                    break;
                }
            }
        }
        // Runs only when the first pass started nothing. It picks the first loader in list order
        // that is neither invalid nor loaded and whose tryLoad succeeds.
        if (!flag) {
            Iterator<AdLoader> iterator = adLoaders.iterator();
            while (iterator.hasNext()) {
                AdLoader adLoader = iterator.next();
                if (adLoader.isInvalid() || adLoader.isLoaded()) {
                    continue;
                }
                // 第一个加载后，直接退出
                flag = adLoader.tryLoad();
                if (flag) {
                    if (adLoader.getAdSource() != null) {
                        isLastPriority = adLoader.getAdSource().getPriority() == adLoaders.get(adLoaders.size() - 1).getAdSource().getPriority();
                    }
                    break;
                }
            }
        }
        // When nothing started, or the started loader has the last loader's priority, all invalid
        // flags are cleared. The last-used unit is also forgotten, so the next load skips the
        // first pass.
        if (!flag || isLastPriority) {
            LogUtils.i("loadAd but no ad loads");
            clearBadAds();
            AdManager.getInstance().setLastUnitId(getPlace(), "");
        }
    }

    /**
     * ExpiringAdLoader.loadAd calls this, so loaders trigger further loading only outside manual
     * mode.
     */
    public void loadAdIfNotManual() {
        if (!manualLoad) loadAd();
    }

    /**
     * Stores the context and rebuilds through checkLoad. If sources are already set, loading can
     * start at once.
     */
    public void register(Context context) {
        LogUtils.i("register ==> " + context);
        this.context = context;
        checkLoad();
    }

    /**
     * Same as register, but also keeps the container for loaders created by this checkLoad or
     * later ones.
     */
    public void registerWithContainer(Context context, FrameLayout container) {
        LogUtils.i("register ==> " + context);
        this.context = context;
        this.adContainer = container;
        checkLoad();
    }

    /**
     * When a context is already held, the argument is ignored and only checkLoad runs.
     */
    public void ensureRegistered(Context context) {
        if (this.context != null) {
            checkLoad();
        } else {
            register(context);
        }
    }

    /**
     * Replaces the source list and runs checkLoad. If a loader is already loaded or loading,
     * checkLoad keeps the old loaders, and the new sources wait for a later rebuild.
     */
    public void setAdSources(List<AdsInfo.AdListBean.AdSourceBean> adSources) {
        LogUtils.i("setAdSources ==> " + adSources);
        this.adSources = adSources;
        checkLoad();
    }

    public void setAdSourcesForPlace(String place, List<AdsInfo.AdListBean.AdSourceBean> adSources) {
        setAdSources(adSources);
    }

    /**
     * Sets context and sources together so a single checkLoad sees both, rather than the two
     * rebuilds that register followed by setAdSources would run.
     */
    public void setAdSourcesWithContext(List<AdsInfo.AdListBean.AdSourceBean> adSources, Context context) {
        LogUtils.i("setAdSources ==> " + adSources);
        this.context = context;
        this.adSources = adSources;
        checkLoad();
    }

    /**
     * Shows the loader that findAnyAd picks, which can be one still loading when none is loaded.
     * Returns false when the list is empty or nothing is loaded or loading, and otherwise the
     * loader's own show result.
     */
    public boolean showAd(String adCat, AdInfo adInfo) {
        LogUtils.i("call show Ad");
        if (CollectionUtils.isNotEmpty(adLoaders)) {
            AdLoader hasLoadAd = findAnyAd();
            LogUtils.i("hasLoadAd is = " + hasLoadAd);
            if (hasLoadAd != null) {
                return hasLoadAd.show(adCat, adInfo);
            }
        }
        return false;
    }

    /**
     * Clears context and container, then releases and drops every loader except AdMob
     * interstitials, removing each from loadersByUnit as well. The next checkLoad therefore
     * creates those loaders again, while the kept interstitial loaders stay in both collections.
     */
    public void unregister() {
        context = null;
        adContainer = null;
        if (CollectionUtils.isNotEmpty(adLoaders)) {
            Iterator<AdLoader> iterator = adLoaders.iterator();
            while (iterator.hasNext()) {
                AdLoader loader = iterator.next();
                if (loader instanceof AdMobInterstitialAd) {
                    continue;
                }
                LogUtils.i("unRegister ad is = > splash = " + loader.isSplash() + " | source = > " + loader.getAdSource());
                loader.release();
                iterator.remove();
                loadersByUnit.remove(loader.getAdSource().getUnit_id());
            }
        }
    }

    /**
     * Only ExpiringAdLoader instances have an expiry, and any other loader is left as it is.
     */
    protected void checkLoaderTimeout(AdLoader loader, long currentTime) {
        if (loader instanceof ExpiringAdLoader) {
            ((ExpiringAdLoader) loader).checkTimeout(currentTime);
        }
    }

    /**
     * May return null, in which case checkLoad skips that source without caching anything. The
     * context may be null here for interstitial or reward-video sources.
     */
    protected abstract AdLoader createLoader(Context context, AdsInfo.AdListBean.AdSourceBean config);

    /**
     * Rebuilds adLoaders from adSources, reusing cached loaders by unit id, then starts loadAd
     * unless shouldLoadOnCheck says no.
     */
    public void checkLoad() {
        LogUtils.i("check ad init context = " + context + " | source = " + adSources + " | isActiveLoad = " + isActiveLoad());
        if (CollectionUtils.isEmpty(adSources)) {
            return;
        }
        if (isActiveLoad() && context == null) {
            return;
        }
        // Any loaded or loading loader keeps the current list, so a rebuild does not throw away a
        // load in progress.
        if (CollectionUtils.isNotEmpty(adLoaders) && findAnyAd() != null) {
            LogUtils.i("check load but has " + getPlaceForLog() + "loadAd and return");
            return;
        }
        adLoaders.clear();
        int size = adSources.size();
        for (int i = 0; i < size; ++i) {
            AdsInfo.AdListBean.AdSourceBean source = adSources.get(i);
            // Without a context, only sources that isSupportedSource accepts get loaders.
            if (context != null || isSupportedSource(source)) {
                // A cached loader is reused as is, without calling bindSource again. Two sources
                // with the same unit id map to the same loader, which then appears twice in
                // adLoaders.
                AdLoader adLoader = loadersByUnit.get(source.getUnit_id());
                if (adLoader == null) {
                    adLoader = createLoader(context, source);
                    if (adLoader == null) {
                        continue;
                    }
                    // bindSource runs before the loader is cached or listed, so every listed
                    // loader has been bound once.
                    adLoader.bindSource(source, adContainer);
                    loadersByUnit.put(source.getUnit_id(), adLoader);
                }
                adLoaders.add(adLoader);
            } else {
                LogUtils.i("非插屏广告需要context");
            }
        }
        // Removes cache entries whose loader is not in the rebuilt list, through the map's values
        // view.
        loadersByUnit.values().retainAll(adLoaders);
        if (!shouldLoadOnCheck()) {
            return;
        }
        loadAd();
        LogUtils.i("checkLoad load is " + getPlaceForLog());
    }

    /**
     * The default skips the automatic load only for reward_ads_main.
     */
    protected boolean shouldLoadOnCheck() {
        return !"reward_ads_main".equals(getPlace());
    }

    private String getPlaceForLog() {
        return getPlace();
    }

    /**
     * Closes AdMobLegacyAd loaders only when this manager's place is splash or main. For any other
     * place the loop closes nothing.
     */
    public void closeSplashOrMain() {
        for (AdLoader adLoader : adLoaders) {
            if ((adLoader instanceof AdMobLegacyAd) && (getPlace().equals("splash") || getPlace().equals("main"))) {
                adLoader.close();
            }
        }
    }

    /**
     * Closes AdMobLegacyAd loaders only for the home_banner place. Other loader types and places
     * are skipped.
     */
    public void closeHomeBanner() {
        for (AdLoader adLoader : adLoaders) {
            if (!(adLoader instanceof AdMobLegacyAd) || !getPlace().equals("home_banner")) {
                continue;
            }
            adLoader.close();
        }
    }

    /**
     * Same pattern for the connect_result place.
     */
    public void closeConnectResult() {
        for (AdLoader adLoader : adLoaders) {
            if (!(adLoader instanceof AdMobLegacyAd) || !getPlace().equals("connect_result")) {
                continue;
            }
            adLoader.close();
        }
    }

    /**
     * Skips null loaders and loaders without a source before applying the filter, and returns true
     * on the first match that reports loading. No expiry check runs here.
     */
    public boolean hasLoadingAd(final AdLoader.SourceFilter filter) {
        for (AdLoader adLoader : adLoaders) {
            if (adLoader == null) {
                continue;
            }
            AdsInfo.AdListBean.AdSourceBean source = adLoader.getAdSource();
            if (source == null) {
                continue;
            }

            if (!filter.accept(source)) {
                continue;
            }

            if (adLoader.isLoading()) {
                return true;
            }
        }
        return false;
    }

    @Deprecated
    public boolean supportsReload() {
        return false;
    }

    /**
     * True when findAdMatching finds an interstitial loader that is loaded or merely loading. That
     * call also runs the expiry checks.
     */
    public boolean hasReadyAd() {
        if (CollectionUtils.isEmpty(adLoaders)) {
            return false;
        }
        return findAdMatching(AdLoader.INTERSTITIAL_FILTER) != null;
    }

    /**
     * Same skipping as hasLoadingAd, but tests isShowable on each loader that passes the filter.
     */
    public boolean hasShowableAd(final AdLoader.SourceFilter filter) {
        for (AdLoader adLoader : adLoaders) {
            if (adLoader == null) {
                continue;
            }
            AdsInfo.AdListBean.AdSourceBean source = adLoader.getAdSource();
            if (source == null) {
                continue;
            }

            if (!filter.accept(source)) {
                continue;
            }

            if (adLoader.isShowable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expiry checks run for every non-null loader, even ones the filter rejects, before any state
     * is read. The first loaded match returns at once, and otherwise the last loading match in
     * list order wins. Example: A loading, B loading, C loaded gives C. A and B loading gives B.
     * Nothing loaded or loading gives null.
     */
    public AdLoader findAdMatching(final AdLoader.SourceFilter filter) {
        long now = System.currentTimeMillis();
        AdLoader loadingAd = null;
        for (AdLoader adLoader : adLoaders) {
            if (adLoader == null) {
                continue;
            }
            checkLoaderTimeout(adLoader, now);
            AdsInfo.AdListBean.AdSourceBean source = adLoader.getAdSource();
            if (source == null) {
                continue;
            }

            if (!filter.accept(source)) {
                continue;
            }

            if (adLoader.isLoaded()) {
                return adLoader;
            }
            if (adLoader.isLoading()) {
                loadingAd = adLoader;
            }
        }
        return loadingAd;
    }

    /**
     * Builds a fresh LinkedList on each call, in list order. No expiry check runs first, so an
     * expired loader still counts if it reports loaded.
     */
    public List<AdLoader> getLoadedLoaders() {
        List<AdLoader> loaders = new LinkedList<>();
        Iterator<AdLoader> iterator = adLoaders.iterator();
        while (iterator.hasNext()) {
            AdLoader adLoader = iterator.next();
            if (adLoader.isLoaded()) {
                loaders.add(adLoader);
            }
        }
        return loaders;
    }

    /**
     * Makes the same choice as findAdMatching, but with no filter and no null checks on loaders.
     */
    public AdLoader findAnyAd() {
        long now = System.currentTimeMillis();
        AdLoader loadingAd = null;
        for (AdLoader adLoader : adLoaders) {
            checkLoaderTimeout(adLoader, now);
            if (adLoader.isLoaded()) {
                return adLoader;
            }
            if (adLoader.isLoading()) {
                loadingAd = adLoader;
            }
        }
        return loadingAd;
    }

    /**
     * When a subclass returns true, checkLoad waits for a context before building any loader.
     */
    protected boolean isActiveLoad() {
        return false;
    }

    /**
     * Null means no block, and loadAd also treats an empty string as no block. reward_ads_main
     * checks the user's video-ad cap from UserSession2, and every other place checks the click
     * limit from AdManager.
     */
    @Nullable
    protected String getBlockReason() {
        if ("reward_ads_main".equals(getPlace())) {
            if (UserSession2.getInstance().getUserInfo().is_video_ads_max) {
                return "reward ad reach max";
            }
        } else {
            if (AdManager.getInstance().isOverClickLimit()) {
                return "ad reach max click";
            }
        }
        return null;
    }

    /**
     * Unlike findAnyAd, this runs no expiry checks and never returns a loader that is only
     * loading.
     */
    public AdLoader firstLoadedAd() {
        for (AdLoader adLoader : adLoaders) {
            if (adLoader.isLoaded()) {
                return adLoader;
            }
        }
        return null;
    }

    @Deprecated
    public boolean hasLoadingAdmobInterstitial() {
        for (AdLoader adLoader : adLoaders) {
            if (!(adLoader instanceof AdMobInterstitialAd)) {
                continue;
            }
            if (adLoader.isLoading()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by loader class only, not by source type.
     */
    public boolean hasLoadingAdmobRewarded() {
        for (AdLoader adLoader : adLoaders) {
            if (!(adLoader instanceof AdMobRewardedAd)) {
                continue;
            }
            if (adLoader.isLoading()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasLoadingAdmobLegacy() {
        for (AdLoader adLoader : adLoaders) {
            if (!(adLoader instanceof AdMobLegacyAd)) {
                continue;
            }
            if (adLoader.isLoading()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any loader that is neither AdMobLegacyAd nor AdMobRewardedAd reports showable.
     */
    @Deprecated
    public boolean hasOtherShowable() {
        boolean hasOther = false;
        for (AdLoader adLoader : adLoaders) {
            if (adLoader instanceof AdMobLegacyAd) {
                continue;
            }
            if (adLoader instanceof AdMobRewardedAd) {
                continue;
            }
            if (adLoader.isShowable()) {
                hasOther = true;
                break;
            }
        }
        return hasOther;
    }

    /**
     * Used by checkLoad when no context is held.
     */
    public boolean isSupportedSource(AdsInfo.AdListBean.AdSourceBean source) {
        return AdTypes.isInterstitial(source.getType(), source.getAd_type()) || AdTypes.isRewardVideo(source.getType(), source.getAd_type());
    }

    /**
     * ExpiringAdLoader reads this at each report call, so a later setReporter applies to the
     * reports that follow.
     */
    public AdReportCallback getReporter() {
        return reporter;
    }

    public boolean hasAdSources() {
        return CollectionUtils.isNotEmpty(adSources);
    }

    /**
     * When true, loadAd only handles the loader at fixedIndex and loadAdIfNotManual does nothing.
     */
    private boolean manualLoad = false;

    /**
     * Index into adLoaders for manual mode. -1 means none, and then loadAd calls onReset.
     */
    private int fixedIndex = -1;

    @Deprecated
    public void logTimeoutStart(String conf) {
        LogUtils.i("startTimeoutCheck adSource => " + conf + " | place = " + getPlace());
    }

    /**
     * Must not be null, because loadAd and the forwarded reports call the reporter without a
     * check.
     */
    public void setReporter(@NonNull AdReportCallback reporter) {
        this.reporter = reporter;
    }

    public void setFixedIndex(int index) {
        this.fixedIndex = index;
    }

    public void setManualLoad(boolean manualLoad) {
        this.manualLoad = manualLoad;
    }

    /**
     * Same as unregister.
     */
    public void destroy() {
        unregister();
    }
}
