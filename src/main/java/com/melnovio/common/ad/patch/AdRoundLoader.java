/*
 * Loads the ads of one position in rounds and shows the best one that is ready. reload splits the
 * source list across slots, each backed by an AdLoadManager from the factory. loadNextRound then
 * moves every slot's fixed index one step and starts its load. A RoundListener shared by the slots
 * tracks pending loads and runs refreshTask when a failure or checkIdle finds none left.
 * LoadScheduler calls refresh every five seconds until a showable ad exists or currentRound
 * reaches roundCount. For display, loaded ads from all slots, or from several loaders in
 * checkCross, are sorted by price and tried in turn, with counts kept in AdDisplayOptions.
 */
package com.melnovio.common.ad.patch;

import android.content.Context;
import android.os.Build;
import android.util.Pair;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.util.CollectionUtils;
import com.melnovio.common.ad.AdLoadManager;
import com.melnovio.common.ad.AdLoader;
import com.melnovio.common.ad.AdReportCallback;
import com.melnovio.common.ad.ExpiringAdLoader;
import com.melnovio.common.ad.api.AdDisplayOptions;
import com.melnovio.common.ad.api.AdInfo;
import com.melnovio.common.ad.api.AdSwitches;
import com.melnovio.network.entity.ad.AdsInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 同一广告位的分轮加载器：按优先级把广告源分到多个 slot，由 {@link LoadScheduler} 定时触发下一轮；
 * 已有可展示广告或轮次用完时停止。
 */
public class AdRoundLoader {

    /**
     * Pairs one AdLoadManager with the priority given when reload hands it out. The manager
     * survives reloads through the pool in obtainSlot, while priority is rewritten each time.
     */
    protected static class Slot {
        protected final AdLoadManager ad;
        /** 分配 slot 时指定的优先级。 */
        protected int priority;

        protected Slot(AdLoadManager ad) {
            this.ad = ad;
        }
    }

    /**
     * Shared timer. schedule replaces any pending refresh for this loader, so scheduling twice
     * still leaves only one.
     */
    private final LoadScheduler scheduler;
    /**
     * Called only when the reuse pool is empty. A failure in it propagates out of obtainSlot and
     * is caught in reload.
     */
    private final Callable<AdLoadManager> factory;

    /** 刷新任务，轮内全部结束时由监听器触发；还有后续轮次时重新排上定时器（refresh 已取消它）。 */
    private final Runnable refreshTask;

    /** 本广告位的所有 slot。*/
    protected final List<Slot> slots = new ArrayList<>();
    /** 已发起的轮数，从 0 开始。*/
    private int currentRound = 0;

    /**
     * Held weakly so this loader does not keep a Context or layout alive. reload reads both to
     * register the new slots again. Only attachViews stores a layout, and release clears both.
     */
    private WeakReference<Context> contextRef = null;
    private WeakReference<FrameLayout> layoutRef = null;

    public AdRoundLoader(LoadScheduler scheduler,
                         Callable<AdLoadManager> factory) {
        this.scheduler = scheduler;
        this.factory = factory;
        this.refreshTask = () -> { if (refresh()) scheduler.schedule(this); };
    }

    /**
     * Reuses the first slot left in the pool before asking the factory, so a reload with no more
     * slots than before creates none. The pool list shrinks in place, and whatever remains
     * afterwards is what reload unregisters.
     */
    private Slot obtainSlot(List<Slot> slotsPool, int priority) throws Exception {
        Slot slot;
        if (slotsPool.isEmpty()) {
            slot = new Slot(factory.call());
        } else {
            slot = slotsPool.remove(0);
        }
        slot.priority = priority;
        return slot;
    }

    /** 按 priority 分组后交错合成轮次列表，每轮内排序。*/
    private static List<List<AdsInfo.AdListBean.AdSourceBean>> groupByPriority(
            List<AdsInfo.AdListBean.AdSourceBean> sources) {
        // Groups by getPriority in a HashMap, so the order of the groups is unspecified. The sort
        // at the end of each round is what fixes the order within it.
        Map<Integer, List<AdsInfo.AdListBean.AdSourceBean>> sliceMap = new HashMap<>();
        for (AdsInfo.AdListBean.AdSourceBean item : sources) {
            List<AdsInfo.AdListBean.AdSourceBean> list = sliceMap.get(item.getPriority());
            if (list == null) {
                list = new ArrayList<>();
                sliceMap.put(item.getPriority(), list);
            }
            list.add(item);
        }

        // 把每组「斜切」成多轮：先 A1,B1,C1… 再 A2,B2,C2…
        List<List<AdsInfo.AdListBean.AdSourceBean>> rounds = new ArrayList<>();
        // 轮数取最大分组的长度: {1:[A1,A2,A3], 2:[B1]} gives [A1,B1], [A2], [A3].
        int roundTotal = 0;
        for (List<AdsInfo.AdListBean.AdSourceBean> group : sliceMap.values()) roundTotal = Math.max(roundTotal, group.size());
        for (int i = 0; i < roundTotal; i++) {
            List<AdsInfo.AdListBean.AdSourceBean> sub = new ArrayList<>();
            for (int key : sliceMap.keySet()) {
                List<AdsInfo.AdListBean.AdSourceBean> list = sliceMap.get(key);
                if (list == null || list.isEmpty()) {
                    continue;
                }
                // remove(0) consumes the grouped lists, so pass i takes each group's i-th element
                // and skips groups already used up. The caller's sources list itself is not
                // modified.
                sub.add(list.remove(0));
            }

            if (!sub.isEmpty()) {
                // Uses the natural ordering of AdSourceBean, whatever its compareTo defines.
                Collections.sort(sub);
                rounds.add(sub);
            }
        }
        return rounds;
    }
    // ========================================================================
    // 状态查询
    // ========================================================================

    /**
     * 当前位置下是否至少有一个已装载且可展示的广告。
     * 检查前先按当前时间刷新过期状态。
     */
    public boolean isReady() {
        // Only each slot's first loaded ad is passed through checkTimeout and tested; other ads in
        // the slot are not looked at. The loop stops at the first slot that passes.
        long now = System.currentTimeMillis();
        for (Slot slot : slots) {
            AdLoader loader = slot.ad.firstLoadedAd();
            updateTimestamp(loader, now);
            if (loader != null && loader.isLoaded()) {
                return true;
            }
        }
        return false;
    }

    // ========================================================================
    // 展示流程
    // ========================================================================

    /** 按价格从高到低排序后依次尝试展示，成功即返回。*/
    private static boolean checkList(String tag, List<AdLoader> loaders,
                                     String positionKey, @NonNull AdInfo info) {
        // Sorts the caller's list in place, so the caller sees it reordered. An empty list falls
        // through to markNotLoaded, and the loop stops at the first loader whose show returns
        // true.
        sortList(loaders);
        for (AdLoader loader : loaders) {
            if (loader.show(positionKey, info)) {
                return info.getDisplayOptions().markLoaded();
            }
        }
        return info.getDisplayOptions().markNotLoaded();
    }

    /** 同 checkList，但列表元素带有所属的加载器。*/
    private static boolean checkPairs(List<Pair<AdLoader, AdRoundLoader>> pairs,
                                      String position, AdInfo info) {
        sortPairs(pairs);

        for (Pair<AdLoader, AdRoundLoader> pair : pairs) {
            if (pair.first.show(position, info)) {
                return info.getDisplayOptions().markLoaded();
            }
        }

        return info.getDisplayOptions().markNotLoaded();
    }

    public static boolean checkCross(String position, List<AdRoundLoader> loaders, @NonNull AdInfo info) {
        // setItems runs before the null check, so the options record the loaders even when the
        // result is markNotLoaded.
        info.getDisplayOptions().setItems(loaders);
        if (loaders == null || loaders.isEmpty()) {
            return info.getDisplayOptions().markNotLoaded();
        }

        List<AdLoader> all = collectAll(loaders, info);
        return checkList("cross", all, position, info);
    }

    /**
     * Goes straight to each manager's showAd in list order, without the price sort or
     * display-option bookkeeping that checkCross does. A null or empty list gives false.
     */
    public static boolean anyAccepts(String position, List<AdLoadManager> loaders, AdInfo info) {
        if (loaders == null || loaders.isEmpty()) {
            return false;
        }
        for (AdLoadManager item : loaders) {
            if (item.showAd(position, info)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The negated comparison puts the higher price first: prices 500 and 300 give
     * -Long.compare(500, 300) = -1, so the 500 source sorts ahead. A null source counts as price
     * 0.
     */
    private static int compare(AdsInfo.AdListBean.AdSourceBean first, AdsInfo.AdListBean.AdSourceBean second) {
        long aPrice = first == null ? 0L : first.getAd_price();
        long bPrice = second == null ? 0L : second.getAd_price();
        return -Long.compare(aPrice, bPrice);
    }

    /**
     * Keeps an existing DelegatingAdListener and only swaps its target. A reporter of any other
     * type is replaced, not chained. A null listener detaches the slot from round tracking, which
     * loadNextRound uses when there is one slot.
     */
    private void attachListener(@NonNull Slot slot, @Nullable RoundListener listener) {
        AdReportCallback reporter = slot.ad.getReporter();
        if (reporter instanceof DelegatingAdListener) {
            ((DelegatingAdListener) reporter).setListener(listener);
        } else {
            reporter = new DelegatingAdListener(listener);
        }
        slot.ad.setReporter(reporter);
    }

    /**
     * Only ExpiringAdLoader instances are checked for expiry; other loaders and null pass through
     * unchanged.
     */
    private static void updateTimestamp(AdLoader loader, long now) {
        if (loader instanceof ExpiringAdLoader) {
            ((ExpiringAdLoader) loader).checkTimeout(now);
        }
    }

    /** 收集所有 slot 中可展示的广告，并记录总数与不可展示的个数。*/
    private List<AdLoader> collectReady(AdDisplayOptions displayOptions) {
        // Ads that are null, or no longer loaded after the expiry check, are counted as failures
        // instead of returned. Slots with no loaded list add nothing to either count.
        List<AdLoader> collected = new ArrayList<>(slots.size());
        // One timestamp for the whole pass, so every ad is judged against the same moment.
        long triggerTime = System.currentTimeMillis();
        int totalCount = 0;
        int failCount = 0;
        for (Slot slot : slots) {
            List<AdLoader> list = slot.ad.getLoadedLoaders();
            if (list == null || list.isEmpty()) {
                continue;
            }
            totalCount += list.size();
            for (AdLoader item : list) {
                updateTimestamp(item, triggerTime);
                if (item != null && item.isLoaded()) {
                    collected.add(item);
                } else {
                    failCount++;
                }
            }
        }
        // Width holds the number of loaded ads and height the number dropped as not loaded: 5
        // loaded with 2 expired gives width 5, height 2. Each call adds to both, so across
        // several loaders the sums remain.
        displayOptions.setWidth(displayOptions.width + totalCount).setHeight(displayOptions.height + failCount);
        return collected;
    }

    /**
     * 汇总多个加载器中可展示的广告。
     */
    private static List<AdLoader> collectAll(List<AdRoundLoader> items, @NonNull AdInfo info) {
        // Concatenates the per-loader results in list order; the price sort happens later, in
        // checkList.
        List<AdLoader> result = new ArrayList<>();
        if (items == null || items.isEmpty()) {
            return result;
        }
        for (AdRoundLoader item : items) {
            List<AdLoader> list = item.collectReady(info.getDisplayOptions());
            result.addAll(list);
        }
        return result;
    }

    /**
     * Like collectAll, but keeps the owning loader next to each ad. It also calls setItems itself,
     * before the null check, as checkCross does.
     */
    private static List<Pair<AdLoader, AdRoundLoader>> collectPairs(List<AdRoundLoader> loaders,
                                                                    @NonNull AdInfo info) {
        List<Pair<AdLoader, AdRoundLoader>> collected = new ArrayList<>();
        info.getDisplayOptions().setItems(loaders);
        if (loaders == null || loaders.isEmpty()) {
            return collected;
        }
        for (AdRoundLoader roundLoader : loaders) {
            List<AdLoader> list = roundLoader.collectReady(info.getDisplayOptions());
            for (AdLoader item : list) {
                collected.add(new Pair<>(item, roundLoader));
            }
        }
        return collected;
    }

    /**
     * Called by RoundListener when it turns busy. If currentRound is still 0, loading began
     * outside loadNextRound, for example through reload's shared listener. That load is then
     * counted as round 1, and the 5-second timer is armed when roundCount allows a second round.
     * Once any round has been counted, this does nothing.
     */
    private void markRoundStarted() {
        if (currentRound > 0) {
            return;
        }

        currentRound = 1;
        if (currentRound < roundCount) {
            scheduler.schedule(this);
        }
    }

    public boolean hasShowableNonBannerAd() {
        AdLoader.SourceFilter filter = AdLoader.NOT_BANNER_FILTER;
        for (Slot slot : slots) {
            if (slot.ad.hasShowableAd(filter)) {
                return true;
            }
        }
        return false;
    }

    // ========================================================================
    // 对外便捷访问
    // ========================================================================

    public AdLoader firstReadyAd() {
        // Scans slots in order and returns the first loaded ad found, or null when no slot has
        // one.
        AdLoader loader = null;
        for (Slot slot : slots) {
            // No expiry check here, unlike isReady.
            loader = slot.ad.firstLoadedAd();
            if (loader != null) {
                break;
            }
        }

        return loader;
    }

    /**
     * Same slot-order scan as firstReadyAd, using findAnyAd instead.
     */
    public AdLoader firstAnyAd() {
        AdLoader loader = null;
        for (Slot slot : slots) {
            loader = slot.ad.findAnyAd();
            if (loader != null) {
                break;
            }
        }

        return loader;
    }

    public int countReadyAds() {
        // Counts slots rather than ads: each slot adds at most one, and expiry is not checked.
        // Three slots with a loaded ad in two of them give 2.
        int count = 0;
        for (Slot slot : slots) {
            AdLoader loader = slot.ad.firstLoadedAd();
            if (loader != null) {
                ++count;
            }
        }
        return count;
    }

    // ========================================================================
    // 加载流程控制
    // ========================================================================

    public void restart() {
        // Resetting to 0 lets loadNextRound start again from index 0, even after all rounds were
        // used. If an ad is already ready, nothing loads and currentRound stays 0.
        currentRound = 0;
        if (loadNextRound()) {
            // 还有后续轮次，交给调度器继续
            scheduler.schedule(this);
        }
    }

    /**
     * 取消已排队的刷新并发起下一轮加载；也被 {@link LoadScheduler} 调用。
     *
     * @return <code>true</code> - 还有后续轮次需要继续加载；否则 <code>false</code>
     */
    public boolean refresh() {
        // Cancelling first keeps a timer that is due from starting another load on top of this
        // one.
        scheduler.cancel(this);
        return loadNextRound();
    }

    /**
     * 为所有 loader 启动一轮新的加载。
     *
     * @return <code>true</code> 表示还有更多轮次要继续加载；<code>false</code> 表示不再继续
     */
    private boolean loadNextRound() {
        // 存在可展示广告或已达最大轮次，跳过
        if (isReady() || currentRound >= roundCount) return false;
        // currentRound counts rounds started, so this round's index is currentRound - 1. With
        // roundCount 2, the first call loads index 0 and returns true; the second loads index 1
        // and returns false.
        currentRound += 1;

        // 本轮下标从 0 开始；只有一个 slot 时不需要轮内监听。
        RoundListener listener = slots.size() == 1 ? null : newListener();
        for (Slot slot : slots) {
            slot.ad.setFixedIndex(currentRound - 1);
            // The listener is attached before loadAd so the new round's listener sees this load's
            // onLoadStart.
            attachListener(slot, listener);
            slot.ad.loadAd();
        }

        if (listener != null) {
            // Runs after every load has been started. If the started loads have already ended,
            // with successes that only removed themselves, this is what fires refreshTask. If
            // nothing started, the listener is still idle and nothing fires.
            listener.checkIdle();
        }
        return currentRound < roundCount;
    }

    private RoundListener newListener() {
        // Each call creates a fresh listener with zeroed counters. attachListener then replaces
        // the previous round's listener on every slot.
        return new RoundListener(positionKey, this, refreshTask);
    }

    private static int getPriorityOf(Pair<AdsInfo.AdListBean.AdSourceBean, Integer> p) {
        return p.first.getPriority();
    }

    private static int getRoundOf(Pair<AdsInfo.AdListBean.AdSourceBean, Integer> p) {
        return p.second;
    }

    /**
     * Orders AdLoaders by their source price through compare, highest first.
     */
    private static int compareItems(AdLoader a, AdLoader b) {
        AdsInfo.AdListBean.AdSourceBean aSrc = a.getAdSource();
        AdsInfo.AdListBean.AdSourceBean bSrc = b.getAdSource();
        return compare(aSrc, bSrc);
    }

    private static int comparePairItems(Pair<AdLoader, ?> o1, Pair<AdLoader, ?> o2) {
        AdsInfo.AdListBean.AdSourceBean aSrc = o1.first.getAdSource();
        AdsInfo.AdListBean.AdSourceBean bSrc = o2.first.getAdSource();
        return compare(aSrc, bSrc);
    }

    private static void noop(String u, String p) {
    }

    /**
     * Sorts in place and returns the same list instance.
     */
    private static List<AdLoader> sortList(List<AdLoader> list) {
        Collections.sort(list, (o1, o2) -> compareItems(o1, o2));
        return list;
    }

    private static <T> List<Pair<AdLoader, T>> sortPairs(List<Pair<AdLoader, T>> pairs) {
        Collections.sort(pairs, (o1, o2) -> comparePairItems(o1, o2));
        return pairs;
    }

    /**
     * reload sets this to the size of the largest round list, which is the number of distinct
     * priorities. Both single-slot layouts force it to 1. loadNextRound stops once currentRound
     * reaches it.
     */
    private int roundCount = 0;
    private List<AdsInfo.AdListBean.AdSourceBean> adSources;
    private String positionKey;

    public boolean hasSources() {
        return adSources != null && !adSources.isEmpty();
    }

    public boolean isSourceListEmpty() {
        return CollectionUtils.isEmpty(adSources);
    }

    public boolean showAd(String position, @NonNull AdInfo info) {
        // Only this loader's slots are collected. The ads are then sorted by price and tried in
        // turn, with positionKey as checkList's tag.
        return checkList(positionKey, collectReady(info.getDisplayOptions()), position, info);
    }

    public void reload(String position, List<AdsInfo.AdListBean.AdSourceBean> list) {
        // With ads disabled, grouping is skipped and every source goes into a single slot.
        boolean adsDisabled = AdSwitches.isAdDisabled();
        // rounds is null while ads are disabled. slotCount and roundTotal then stay 0.
        List<List<AdsInfo.AdListBean.AdSourceBean>> rounds = adsDisabled ? null : groupByPriority(list);
        int slotCount = adsDisabled ? 0 : rounds.size();
        // roundTotal is the size of the largest round, not the number of rounds. Rounds [A1,B1],
        // [A2], [A3] give slotCount 3 and roundTotal 2.
        int roundTotal = 0;
        if (rounds != null) {
            for (List<AdsInfo.AdListBean.AdSourceBean> group : rounds) {
                if (roundTotal < group.size()) {
                    roundTotal = group.size();
                }
            }
        }

        // Stored before the slots are rebuilt, so newListener below already uses the new position
        // key.
        this.positionKey = position;
        this.adSources = list;
        this.roundCount = roundTotal;

        // The previous slots become the pool for obtainSlot. Any not reused are unregistered after
        // the new slots are set up.
        List<Slot> removes = new ArrayList<>(slots);
        slots.clear();

        try {
            if (adsDisabled) {
                // Overrides roundTotal, which is 0 here, so that one round is allowed.
                this.roundCount = 1;

                // MAX_VALUE marks a slot that holds the whole list. Fixed index -1 and manual load
                // off differ from the multi-slot layout, which pins each slot to an index and
                // loads manually.
                Slot slot = obtainSlot(removes, Integer.MAX_VALUE);
                slot.ad.setManualLoad(false);
                slot.ad.setFixedIndex(-1);
                List<Pair<AdsInfo.AdListBean.AdSourceBean, Integer>> temps
                        = new LinkedList<>();
                for (int i = 0, size = list.size(); i < size; ++i) {
                    // The sort below is by priority ascending, then by this second value. That
                    // value is size - 1 for every pair and Collections.sort is stable, so equal
                    // priorities keep their list order.
                    temps.add(new Pair<>(list.get(i), size - 1));
                }

                // Comparator.comparingInt needs API 24, so older devices use comparePair, which
                // orders the same way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Collections.sort(temps, Comparator
                            .comparingInt((Pair<AdsInfo.AdListBean.AdSourceBean, Integer> p) -> getPriorityOf(p))
                            .thenComparingInt(p -> getRoundOf(p)));
                } else {
                    Collections.sort(temps, (src1, src2) -> comparePair(src1, src2));
                }

                List<AdsInfo.AdListBean.AdSourceBean> newList = new ArrayList<>(temps.size());
                for (Pair<AdsInfo.AdListBean.AdSourceBean, Integer> p : temps) {
                    newList.add(p.first);
                }
                slot.ad.setAdSources(newList);
                slots.add(slot);
            } else if (slotCount <= 1) {
                this.roundCount = 1;

                Slot slot = obtainSlot(removes, Integer.MAX_VALUE);
                slot.ad.setManualLoad(false);
                slot.ad.setFixedIndex(-1);
                slot.ad.setAdSources(list);
                slots.add(slot);
            } else {
                // One listener is shared by every slot, so the refresh waits for the loads of all
                // of them.
                RoundListener listener = newListener();
                for (int i = 0; i < rounds.size(); ++i) {
                    // Priority counts down from the number of rounds: three rounds give slots 3, 2
                    // and 1, so the slot holding the first-round sources ranks highest.
                    Slot slot = obtainSlot(removes, rounds.size() - i);
                    slot.ad.setManualLoad(true);
                    slot.ad.setFixedIndex(0); // 从每轮的第一个开始
                    attachListener(slot, listener);
                    slots.add(slot);
                }

                // Sources are set in a second pass, so every slot already reports to the shared
                // listener when its sources are set.
                for (int i = 0; i < rounds.size(); ++i) {
                    slots.get(i).ad.setAdSources(rounds.get(i));
                }
                // Fires refreshTask only if loads started during setup and all of them have ended.
                listener.checkIdle();
            }
        } catch (Throwable t) {
            // A failure, including one from the factory, stops setup. Slots added so far stay in
            // slots, and the unregister and re-register steps below still run.
            t.printStackTrace();
        }
        // Runs only after the new slots exist, so pooled managers that were reused are no longer
        // in removes.
        for (Slot slot : removes) slot.ad.unregister();

        // Re-registers the new slots with whatever context is still reachable: through attachViews
        // when a layout is remembered, otherwise through loadAd. Nothing happens if no context was
        // set or it has been collected.
        Context activity = getRef(contextRef);
        FrameLayout container = getRef(layoutRef);

        if (activity != null) {
            if (container == null) {
                loadAd(activity);
            } else {
                attachViews(activity, container);
            }
        }
    }

    /**
     * Pre-API-24 form of the comparator chain in reload: priority ascending, then the second
     * value.
     */
    private static int comparePair(Pair<AdsInfo.AdListBean.AdSourceBean, Integer> o1, Pair<AdsInfo.AdListBean.AdSourceBean, Integer> o2) {
        int diff = Integer.compare(o1.first.getPriority(), o2.first.getPriority());
        if (diff == 0) {
            diff = Integer.compare(o1.second, o2.second);
        }
        return diff;
    }

    public boolean attachViews(Context context, FrameLayout layout) {
        // Both references are remembered so reload can re-attach the views later. The return value
        // is true when at least one slot exists; registration results are not checked.
        this.contextRef = new WeakReference<>(context);
        this.layoutRef = new WeakReference<>(layout);
        int count = 0;
        for (Slot slot : slots) {
            slot.ad.registerWithContainer(context, layout);
            count++;
        }
        return count > 0;
    }

    public void loadAd(Context context) {
        // Remembers only the context. A layout kept earlier by attachViews stays, so a later
        // reload still re-attaches views.
        this.contextRef = new WeakReference<>(context);
        for (Slot slot : slots) {
            slot.ad.register(context);
        }
    }

    public void release() {
        // Clearing both references means a later reload registers nothing until a context is
        // supplied again.
        this.contextRef = null;
        this.layoutRef = null;
        for (Slot slot : slots) {
            slot.ad.unregister();
        }
    }

    public void display(Context context) {
        // Like loadAd, but calls ensureRegistered and leaves layoutRef as it is.
        this.contextRef = new WeakReference<>(context);
        for (Slot slot : slots) {
            slot.ad.ensureRegistered(context);
        }
    }

    /**
     * 任一 slot 有就绪广告时返回 {@code true}。
     */
    public boolean hasLoaded() {
        for (Slot slot : slots) {
            if (slot.ad.hasReadyAd()) {
                return true;
            }
        }
        return false;
    }

    public void stop() {
        // Cancels only the pending timer. Loads already started and the round count are left as
        // they are.
        scheduler.cancel(this);
    }

    public boolean hasLoadingRewardVideoAd() {
        AdLoader.SourceFilter filter = AdLoader.REWARD_VIDEO_FILTER;
        for (Slot slot : slots) {
            if (slot.ad.hasLoadingAd(filter)) {
                return true;
            }
        }
        return false;
    }

    public boolean isLoading() {
        // Looks only at non-banner sources, while hasLoadingRewardVideoAd looks only at reward
        // videos.
        AdLoader.SourceFilter filter = AdLoader.NOT_BANNER_FILTER;
        for (Slot slot : slots) {
            if (slot.ad.hasLoadingAd(filter)) {
                return true;
            }
        }
        return false;
    }

    private static <T> T getRef(WeakReference<T> ref) {
        return ref == null ? null : ref.get();
    }

    // ####################################################################################
    // ## 内部监听器
    // ####################################################################################

    /**
     * 同一轮 slot 共享的监听器：记录进行中的广告，全部结束后触发刷新任务。
     */
    private static class RoundListener implements DelegatingAdListener.AdEventListener {

        private final String positionKey;
        private final AdRoundLoader owner;
        /**
         * Ads whose load started and has not yet ended. As a set, an ad started twice is tracked
         * once.
         */
        private final Set<AdLoader> pending = new LinkedHashSet<>();
        private final Runnable onEmpty;
        /**
         * Starts idle. The first onLoadStart makes it busy, and the refresh fires only on the way
         * back to idle, at most once per busy period.
         */
        private final AtomicBoolean idle = new AtomicBoolean(true);
        /**
         * Reset each time the listener turns busy. They count successes, removals on failure or
         * exception, and starts.
         */
        private int addedCount;
        private int removedCount;
        private int notifyCount;

        public RoundListener(String positionKey, AdRoundLoader owner, Runnable onEmpty) {
            this.positionKey = positionKey;
            this.owner = owner;
            this.onEmpty = onEmpty;
        }

        private void notifyIfIdle() {
            if (pending.isEmpty()) {
                // compareAndSet lets exactly one caller flip busy to idle, so onEmpty runs once
                // per busy period even if a failure and checkIdle both see an empty set.
                boolean becameIdle = idle.compareAndSet(false, true);
                // 本轮全部结束，触发下一轮刷新
                if (becameIdle && onEmpty != null) {
                    onEmpty.run();
                }
            }
        }

        @Override
        public void onLoadSuccess(AdLoader item) {
            // Removes without checking for idle, so the refresh waits for a later onLoadFail or
            // checkIdle.
            pending.remove(item);
            ++addedCount;
        }

        @Override
        public void onLoadStart(AdLoader item) {
            pending.add(item);
            // 从空闲转为忙碌时重置计数并标记轮次已开始
            if (idle.compareAndSet(true, false)) {
                addedCount = removedCount = notifyCount = 0;
                owner.markRoundStarted();
            }
            ++notifyCount;
        }

        @Override
        public void onLoadFail(AdLoader item, String id, String type, String msg) {
            // Failing an ad that was never started adds no count, but the idle check still runs.
            if (pending.remove(item)) {
                ++removedCount;
            }
            notifyIfIdle();
        }

        @Override
        public void onLoadException(AdLoader item, Throwable t) {
            // Like onLoadSuccess, this does not check for idle.
            if (pending.remove(item)) {
                ++removedCount;
            }
        }

        /**
         * Lets the owner check after starting loads, covering the case where successes emptied the
         * set without a check.
         */
        public void checkIdle() {
            notifyIfIdle();
        }
    }
}
