/*
 * Exposes AdRoundLoader through AdController for slots whose managers are CheckedOperator
 * instances. The factory must produce them, or the casts in hasClassAd and hasReadyOperator throw
 * ClassCastException. isLoaded reports a slot with isRewardPending, isLoading a slot with a first
 * loaded ad, and isShowing any ad found by firstAnyAd. close and reloadIfNeeded restart the rounds
 * from round 0 only when no slot reports a pending reward.
 */
package com.melnovio.common.ad.patch;

import androidx.annotation.NonNull;

import com.melnovio.common.ad.AdLoadManager;
import com.melnovio.common.ad.api.AdController;
import com.melnovio.common.ad.api.AdInfo;
import com.melnovio.common.ad.operator.CheckedOperator;

import java.util.concurrent.Callable;

/**
 * operator 类广告的分轮加载器，对外实现 {@link AdController}。
 */
public class OperatorAdLoader extends AdRoundLoader implements AdController {

    public OperatorAdLoader(LoadScheduler scheduler, Callable<AdLoadManager> factory) {
        super(scheduler, factory);
    }

    // ========================================================================
    // AdController 契约
    // ========================================================================

    public String getTag() {
        return null;
    }

    @Override
    public boolean isLoaded() {
        return hasReadyOperator();
    }

    @Override
    public boolean isLoading() {
        // This also overrides AdRoundLoader.isLoading, so callers holding the base type get this
        // check instead of the non-banner loading check.
        return firstReadyAd() != null;
    }

    @Override
    public boolean isShowing() {
        return firstAnyAd() != null;
    }

    /**
     * 检查指定广告类型的广告是否已加载。
     *
     * @return <ul><li><code>true</code> - 栏目中指定类型 Operator 广告已加载。</li></ul>
     */
    public boolean hasClassAd(Class<?> type) {
        for (Slot slot : slots) {
            // Slots are checked in order, and the first one holding an ad of the given type ends
            // the scan.
            CheckedOperator op = (CheckedOperator) slot.ad;
            if (op.hasAdOfType(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查是否有就绪可展示的 Operator 广告。
     *
     * @return <ul><li><code>true</code> - 栏目中有就绪可展示的 Operator 广告。</li></ul>
     */
    public boolean hasReadyOperator() {
        for (Slot slot : slots) {
            CheckedOperator op = (CheckedOperator) slot.ad;
            if (op.isRewardPending()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean showAd(String position, @NonNull AdInfo adInfo) {
        return super.showAd(position, adInfo);
    }

    public void reloadIfNeeded() {
        close();
    }

    @Override
    public void close() {
        if (!hasReadyOperator()) {
            // 没有就绪的广告时重新开始加载
            restart();
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void pause() {
    }
}
