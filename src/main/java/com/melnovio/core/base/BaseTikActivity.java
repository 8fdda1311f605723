/*
 * Serves as a base activity that sets up the status bar in onCreate from three overridable hooks,
 * registers itself with the default EventBus, and keeps a single loading dialog that replaces any
 * earlier one. A predicate handed in through attachStack can intercept back handling: while it
 * returns true, both the back key and handleBackPress do nothing. onDestroy tears state down in a
 * fixed order: it clears the interceptor, dismisses the loading dialog, and cancels main-thread
 * callbacks and OkGo requests tagged with this activity. It unregisters from EventBus only after
 * the superclass call.
 */
package com.melnovio.core.base;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.tordevio.core.activity.ActivityStackAware;
import com.tordevio.core.util.LoadingDialogs;
import com.tordevio.core.util.status.StatusBarUtils;
import com.lzy.okgo.OkGo;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseTikActivity extends AppCompatActivity implements ActivityStackAware {
    private Dialog loadingDialog;
    private ActivityPredicate backInterceptor;
    protected Handler handler;
    private boolean destroyed = false;

    /**
     * The handler targets the main looper, and all of its pending work is removed in onDestroy.
     */
    public BaseTikActivity() {
        handler = new Handler(Looper.getMainLooper());
    }

    protected int getStatusBarColor() {
        return android.R.color.transparent;
    }

    protected boolean isLightStatusBar() {
        return false;
    }

    protected boolean shouldFitSystemWindows() {
        return true;
    }

    /**
     * Dismisses any loading dialog already showing before showing a new one, so loadingDialog
     * tracks at most one.
     */
    protected void showLoading(int resId, boolean cancelable) {
        LoadingDialogs.dismiss(loadingDialog);
        loadingDialog = LoadingDialogs.show(this, getString(resId), cancelable);
    }

    protected void showLoadingMessage(String message, boolean cancelable) {
        // Skips showing once the activity is destroyed, because attaching a dialog window would
        // fail at that point.
        if (isDestroyed()) {
            return;
        }
        LoadingDialogs.dismiss(loadingDialog);
        loadingDialog = LoadingDialogs.show(this, message, cancelable);
    }

    protected void dismissLoading() {
        LoadingDialogs.dismiss(loadingDialog);
    }

    /**
     * Subclasses call this instead of onBackPressed so that the interceptor gets a chance to
     * consume the press.
     */
    protected void handleBackPress() {
        if (!shouldInterceptBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldFitSystemWindows()) {
            StatusBarUtils.fitSystemWindows(this);
        }
        StatusBarUtils.setStatusBarColor(this, getStatusBarColor());
        if (isLightStatusBar()) {
            StatusBarUtils.setLightStatusBar(getWindow(), true);
        }
        // Guarded against double registration. Exceptions from registering, such as for a subclass
        // with no @Subscribe methods, are swallowed.
        if (!EventBus.getDefault().isRegistered(this)) {
            try {
                EventBus.getDefault().register(this);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        backInterceptor = null;
        dismissLoading();
        handler.removeCallbacksAndMessages(null);
        OkGo.getInstance().cancelTag(this);
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean isDestroyed() {
        return isActivityDestroyed();
    }

    @Override
    public void attachStack(ActivityPredicate predicate) {
        backInterceptor = predicate;
    }

    /**
     * Consumes the back key when the interceptor says so. Other keys, and back presses it does not
     * intercept, go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (shouldInterceptBack()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Calls the platform isDestroyed directly; the public override delegates here.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isActivityDestroyed() {
        return super.isDestroyed();
    }

    private boolean shouldInterceptBack() {
        return backInterceptor != null && backInterceptor.test(this);
    }

    public Handler getHandler() {
        return handler;
    }
}
