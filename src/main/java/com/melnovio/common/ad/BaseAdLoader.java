/*
 * Shared base for loaders. tryLoad wraps the subclass's doLoad so that a thrown error becomes a
 * false result, and run flags the loader as invalid when it is still not loaded. Subclasses supply
 * load, start and success keys. AnalyticsTracker logs these when the reporter calls saveAdEvent,
 * recordStartEvent or recordSuccessEvent. Helpers open CustomAdActivity for a slot or post a
 * placeholder event on the default EventBus.
 */
package com.melnovio.common.ad;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import analytics.AnalyticsTracker;
import com.tordevio.core.FobApp;
import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.activity.CustomAdActivity;
import com.melnovio.common.ad.api.AdInfo;
import com.melnovio.common.ad.api.AdRequestTypes;
import com.melnovio.network.entity.ad.AdsInfo;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseAdLoader implements AdLoader {

    protected static final String logTag = "Ad";

    protected AdInfo adListener;

    protected AdsInfo.AdListBean.AdSourceBean adSource;

    /**
     * Null or empty keys are dropped, so a subclass can return an empty key to switch an event
     * off.
     */
    private void recordAdKey(@Nullable String key) {
        if (!TextUtils.isEmpty(key)) {
            AnalyticsTracker.getInstance().logEvent(key);
        }
    }

    /**
     * A loader that is not yet loaded is flagged as invalid and logs "<loadKey>_2". The "timeout"
     * argument is not part of that name.
     */
    @Override
    public void run() {
        if (!isLoaded()) {
            setInvalid(true);
            recordFailEvent("timeout",2);
            LogUtils.i("mAd load fail source ==> " + adSource);
        } else {
            LogUtils.i("mAd load success source ==> " + adSource);
            setInvalid(false);
        }

    }

    @Override
    public boolean isLoading() {
        // Default for subclasses that do not track loading. Such loaders are never chosen as the
        // loading fallback in findAnyAd or findAdMatching.
        return false;
    }

    protected abstract String getLoadKey();

    protected abstract String getSuccessKey();

    protected abstract String getStartKey();

    public void setAdSource(AdsInfo.AdListBean.AdSourceBean adSource) {
        this.adSource = adSource;
    }

    /**
     * These event names are fixed pairs chosen only by isSplash.
     */
    protected final String getLoadEventName() {
        return isSplash() ? "Ads_splash_load" : "Ads_main_load";
    }

    protected final String getFailEventName() {
        return isSplash() ? "Ads_splash_load_fail" : "Ads_main_load_fail";
    }

    /**
     * Logs the load key, an underscore and the message, e.g. load key L with message 3 gives L_3.
     * An empty load key logs nothing.
     */
    protected final void saveAdEvent(String key, String message) {
        String loadKey = getLoadKey();
        if (TextUtils.isEmpty(loadKey)) {
            return;
        }
        recordAdKey(loadKey + "_" + message);
    }

    protected final String getSuccessEventName() {
        return isSplash() ? "Ads_splash_load_success" : "Ads_main_load_success";
    }

    protected final void recordStartEvent() {
        recordAdKey(getStartKey());
    }

    protected void setAdListener(AdInfo adListener) {
        this.adListener = adListener;
    }

    @Override
    public AdsInfo.AdListBean.AdSourceBean getAdSource() {
        return adSource;
    }

    /**
     * The default does nothing, so tryLoad returns true without starting a request unless a
     * subclass overrides it.
     */
    protected void doLoad() throws Throwable {
        
    }

    @Override
    public abstract boolean show(String layerCode, AdInfo adListener);

    protected final void recordFailEvent(String key,int code) {
        saveAdEvent(key,String.valueOf(code));
    }

    protected void onLoadError(Throwable throwable) {

    }

    protected final void recordSuccessEvent() {
        recordAdKey(getSuccessKey());
    }

    /**
     * Builds the intent with the application context and NEW_TASK, then starts it from the current
     * stack entry, which the cast requires to be an Activity.
     */
    protected void openAdActivity(String slotId) {
        Intent intent = CustomAdActivity.newIntent(FobApp.getAppContext(), slotId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity ax = (Activity) ActivityStack.getInstance().getCurrentContext();
        ax.startActivity(intent);
    }

    protected void jumpToMain() {
        LogUtils.i("jumpToMain ... ");
        EventBus.getDefault().post(new AdRequestTypes.Placeholder());
    }

    @Override
    public final boolean tryLoad() {
        try {
            doLoad();
            return true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            try {
                onLoadError(throwable);
            } catch (Throwable ignored) {

            }
        }
        return false;
    }

}
