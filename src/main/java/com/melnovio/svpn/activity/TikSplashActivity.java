/*
 * Runs the launch screen and decides whether to wait for a splash ad. onCreate hands the activity
 * to AdManager and calls checkShowAd, which either starts a one-second countdown or schedules a
 * plain exit after one second. Each tick passes the remaining count to AdManager; ticking stops
 * once an ad shows, and the activity moves to the main screen when the count runs out or ads can't
 * be shown.
 */
package com.melnovio.svpn.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.tordevio.core.activity.ActivityStack;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.ad.api.AdRequestTypes;
import com.melnovio.core.BaseApp;
import com.melnovio.core.base.BaseTikActivity;
import com.melnovio.network.AppConfig;
import com.melnovio.network.UserSession2;
import com.melnovio.svpn.R;

import navigation.IntentFactory;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint({"CheckResult", "NonConstantResourceId", "CustomSplashScreen"})
public class TikSplashActivity extends BaseTikActivity {

    // Remaining one-second ticks to wait for the splash ad
    private int mCountNum = 6;
    // Kept as one instance so removeCallbacks can match it; a fresh method reference would be a
    // different object and would not be removed.
    private final Runnable countdownRunnable = this::onCountdownTick;

    private boolean shouldShowAd() {
        // All conditions must hold: not VIP, no ad activity directly below, no ad showing, click
        // limit not reached, app back after over ten seconds or main screen not yet created, and
        // launch ads enabled in config.
        return !UserSession2.getInstance().isVip()
                && !isUnderTopAdActivity()
                && !AdManager.getInstance().isAdActivityShowing()
                && !AdManager.getInstance().isOverClickLimit()
                && (AppConfig.getInstance().isBackOverTenSeconds() || !BaseApp.isMainActivityCreated())
                && AppConfig.getInstance().getAppInfo().is_launch_show_ad;
    }

    private void closeAdsAndFinish() {
        if (!isUnderTopAdActivity()) {
            ActivityStack.getInstance().finishMatching(new ActivityStack.ActivityFilter() {
                @Override
                public boolean matches(Activity activity) {
                    return AdManager.getInstance().isAdActivity(activity);
                }
            });
        }
        finish();
    }

    private void finishAfterDelay() {
        BaseApp.getInstance().jumpToMain(false);
        // The main screen is started first and this activity finishes 500 ms later, closing ad
        // activities in the stack only when none sits directly below this one.
        handler.postDelayed(this::closeAdsAndFinish, 500L);
    }

    private void onCountdownTick() {
        mCountNum--;
        LogUtils.i("mCountNum = " + mCountNum);
        if (AdManager.getInstance().showSplashDefault(mCountNum)) {
            LogUtils.i("show Ad stop loading");
        } else if (mCountNum <= 0 || !AdManager.getInstance().canShowAds()) {
            finishAfterDelay();
        } else {
            startCountdown();
        }
    }

    private void checkShowAd() {
        if (shouldShowAd()) {
            LogUtils.i("checkShowAd yes");
            getHandler().removeCallbacks(countdownRunnable);
            // Pending ticks are removed before the count is reset, so two countdowns can't run at
            // once; the wait is 4 ticks when the main activity is already in the stack, else 6.
            mCountNum = ActivityStack.getInstance().containsActivity(IntentFactory.getMainActivityClass()) ? 4 : 6;
            startCountdown();
        } else {
            LogUtils.i("checkShowAd no");
            getHandler().postDelayed(this::finishAfterDelay, 1000L);
        }
    }

    protected boolean isUnderTopAdActivity() {
        Activity previousActivity = ActivityStack.getInstance().getPreviousActivity();
        LogUtils.i("isUnderTopAdActivity ===> " + previousActivity);
        if (AdManager.getInstance().isAdActivity(previousActivity)) {
            LogUtils.i("hasAdActivity on underTop");
            return true;
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdFinish(AdRequestTypes.TrackedRequest trackedRequest) {
        LogUtils.i("onAdFinish");
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        AdManager.getInstance().showSplashInto(this, null);
        checkShowAd();
    }

    @Override
    protected boolean isLightStatusBar() {
        return true;
    }

    @Override
    protected void onDestroy() {
        AdManager.getInstance().releaseSplashAd();
        // Removing the pending tick keeps the countdown from calling into AdManager after the
        // activity is gone.
        getHandler().removeCallbacks(countdownRunnable);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isFinishing()) {
            finish();
        }
    }

    private void startCountdown() {
        getHandler().postDelayed(countdownRunnable, 1000L);
    }
}
