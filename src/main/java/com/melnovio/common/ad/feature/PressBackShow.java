/*
 * Shows a back-home ad overlay, acting as the predicate that create registers with
 * ActivityStackAware. create binds one instance to an activity's lifecycle. test refuses for trial
 * users, when the bound activity isn't resumed or when the app isn't in the foreground. Otherwise
 * it asks AdManager to show the back-home ad, using the tested activity's class name. A successful
 * show replaces any previous overlay, and when the bound activity is destroyed the observer
 * detaches and closes the pending overlay.
 */
package com.melnovio.common.ad.feature;

import android.app.Activity;
import android.os.SystemClock;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.tordevio.core.activity.ActivityStackAware;
import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.AdManager;
import com.melnovio.network.AppConfig;
import com.melnovio.network.UserSession2;

import overlay.AdOverlay;

public class PressBackShow implements LifecycleEventObserver, ActivityStackAware.ActivityPredicate {

    /**
     * Only this bound activity gates the resumed check; the activity passed to test is used only
     * for its class name and for the overlay.
     */
    private ComponentActivity activity;

    /**
     * Holds the overlay from the last successful show, so it can be closed before a new one is
     * created and on destroy.
     */
    private AdOverlay pendingAd;

    public static PressBackShow create(ComponentActivity activity, ActivityStackAware stack) {
        PressBackShow show = new PressBackShow();
        show.bind(activity,stack);
        return show;
    }

    private void bind(ComponentActivity activity, ActivityStackAware stack) {
        this.activity = activity;
        this.activity.getLifecycle().addObserver(this);
        stack.attachStack(this);
    }

    /**
     * Requires a non-null activity that is not destroyed or finishing and whose lifecycle is at
     * least RESUMED.
     */
    private boolean isActivityResumed(ComponentActivity activity) {
        return activity != null && !activity.isDestroyed() && !activity.isFinishing() &&
                activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            source.getLifecycle().removeObserver(this);
            if (pendingAd != null){
                pendingAd.close();
            }
        }
    }

    @Override
    public boolean test(Activity activity) {
        LogUtils.i("showAd");
        // Passes elapsed-realtime nanoseconds, as a string, along as a per-call flag.
        String flag = String.valueOf(SystemClock.elapsedRealtimeNanos());

        if (UserSession2.getInstance().isTrial() || !isActivityResumed(this.activity) || !AppConfig.getInstance().isForeground()) {
            return false;
        }

        if(AdManager.getInstance().showBackHomeAdWithPlacement(activity.getClass().getName(), flag)){
            // The previous overlay is closed first, so at most one overlay is held at a time.
            if (pendingAd != null){
                pendingAd.close();
            }
            pendingAd = new AdOverlay(activity);
            pendingAd.show();
            return true;
        }else{
            return false;
        }
    }
}
