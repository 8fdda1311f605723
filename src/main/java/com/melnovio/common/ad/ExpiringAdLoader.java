/*
 * Loaders here carry their place and owning AdLoadManager. Every report helper forwards to that
 * manager's current reporter, passing the place as layer code for load start, show and exception.
 * The manager's lookups call checkTimeout before reading state. loadAd and saveLastUnitId feed
 * back into the manager's loading order.
 */
package com.melnovio.common.ad;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 带过期时间的加载器基类，记录加载成功的时间，超时后回调 onTimeout。
 */
public abstract class ExpiringAdLoader extends BaseAdLoader {

    protected final String place;
    private final AdLoadManager adManager;
    /**
     * Zero until markLoadSuccess, which is the only writer, so after expiry each later check calls
     * onTimeout again.
     */
    private long lastLoadTime = 0;

    protected ExpiringAdLoader(@NonNull AdLoadManager manager, String place) {
        this.adManager = manager;
        this.place = place;
    }

    protected final void markLoadSuccess(final String message) {
        lastLoadTime = System.currentTimeMillis();
        adManager.getReporter().reportLoadSuccess(this, adSource, message);
    }

    public void checkTimeout(long currentTime) {
        if (lastLoadTime <= 0) {
            return;
        }
        // The comparison is strict. With the default 50 minutes (3,000,000 ms), a check exactly
        // 3,000,000 ms after loading does not fire, and one at 3,000,001 does.
        if (currentTime - lastLoadTime > getTimeoutMillis()) {
            try {
                onTimeout();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    protected final void reportShow(final String layer) {
        adManager.getReporter().reportShow(this, adSource, place, layer);
    }

    protected final void reportErrorCode(final String layer, final int code, final String e) {
        reportError(layer, String.valueOf(code), e);
    }

    protected final void reportError(final String layer, final String errorCode, final String e) {
        adManager.getReporter().reportError(this, adSource, layer,errorCode, e);
    }

    protected final void reportShowSuccess(final String layer) {
        adManager.getReporter().reportShowSuccess(this, adSource, layer);
    }

    protected long getTimeoutMillis() {
        return TimeUnit.MINUTES.toMillis(50);
    }

    protected final void reportFailWithExtras(final String cat, final String e, final String key, Map<String,String> map) {
        adManager.getReporter().reportFail(this, adSource, cat, e, key, map);
    }

    protected final void reportFail(final String cat, final String e, final String key) {
        reportFailWithExtras(cat, e, key, null);
    }

    /**
     * Passes the code as reportFail's message and e as its key, so AdReporter logs the load key
     * with the code appended.
     */
    protected final void reportFailCode(final String cat, final int code, final String e) {
        reportFail(cat, String.valueOf(code), e);
    }

    protected final void loadAd() {
        adManager.loadAdIfNotManual();
    }

    protected void saveLastUnitId() {
        AdManager.getInstance().setLastUnitId(place, adSource.getUnit_id());
    }

    protected abstract void onTimeout() throws Throwable;

    protected final void reportLoadStart() {
        adManager.getReporter().reportLoadStart(this, adSource, place);
    }

    protected final void reportException(final Throwable e) {
        adManager.getReporter().reportException(this, adSource,place, e);
    }

}
