/*
 * Base class for the main screen. onCreate sets the subclass layout, binds views, runs initViews
 * and then observes Starter's state. Each state is mapped to a connected, connecting, disconnected
 * or failed hook, and onVpnStateChanged runs after every one. vpnConnected and userDisconnect
 * together decide how an UNSET state is read. Subclasses redraw in onUpdateUi, which runs on every
 * resume and on each region selection event.
 */
package com.melnovio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.melnovio.common.ad.AdManager;
import com.melnovio.core.Starter;
import com.melnovio.core.base.BaseTikActivity;
import com.melnovio.network.LineManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the main screen. It binds the layout, turns Starter's state into the connect callbacks
 * and keeps the shown location in step with the selection.
 */
public abstract class BaseMainActivity extends BaseTikActivity {
    /** Request code of the region list, as the main screen starts it. */
    public static final int REQUEST_REGION = 2;

    /**
     * Holds the last value passed to updateConnectState. When UNSET arrives, it tells a dropped
     * connection apart from a failed attempt.
     */
    protected boolean vpnConnected;
    /** Set before a stop that the user asked for, so the following UNSET counts as a disconnect. */
    protected boolean userDisconnect;
    private Unbinder unbinder;

    @LayoutRes
    protected abstract int getLayoutId();

    protected abstract void initViews();

    protected abstract FrameLayout getRootLayout();

    protected abstract void onUpdateUi();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Binding comes before initViews so subclasses can use bound views there. The Unbinder is
        // released in onDestroy.
        unbinder = ButterKnife.bind(this);
        initViews();
        // The activity is the LiveData owner, so states are delivered only while it is started and
        // stop at destroy. The current value is delivered on start, so the hooks also run for a
        // state reached before this screen existed.
        Starter.INSTANCE.getStateLiveData().observe(this, this::onStateChanged);
        onPostCreate();
    }

    protected void onPostCreate() {
        // Runs after the state observer is set. A subclass that overrides onPostCreate without
        // calling super skips this call.
        AdManager.getInstance().attachBackHome(this);
    }

    private void onStateChanged(Starter.State state) {
        switch (state) {
            case CONNECTED:
                onConnected();
                break;
            case UNSET:
                // UNSET after a user stop or an established connection counts as a disconnect.
                // UNSET when the screen never saw a connection means the attempt failed.
                if (userDisconnect || vpnConnected) {
                    onDisconnected();
                } else {
                    onConnectFailed();
                }
                // Cleared on every UNSET, so one flag covers only one stop.
                userDisconnect = false;
                break;
            default:
                // Every state other than CONNECTED and UNSET is treated as connecting.
                onConnecting();
                break;
        }
        onVpnStateChanged();
    }

    protected void onConnected() {
        updateConnectState(true);
    }

    protected void onConnecting() {
    }

    protected void onDisconnected() {
        updateConnectState(false);
    }

    protected void onConnectFailed() {
        updateConnectState(false);
    }

    protected void onVpnStateChanged() {
    }

    protected void updateConnectState(boolean connected) {
        vpnConnected = connected;
    }

    protected void startConnect() {
        Starter.INSTANCE.connect(this, LineManager.getInstance().getCurrentRegion(), null);
    }

    /** Shows the connection result in the screen's root layout. */
    protected void showReport() {
        AdManager.getInstance().showResultAd(getRootLayout());
    }

    /**
     * Delivered on the main thread for each region selection event, but only while this object is
     * registered with EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegionSelected(LineManager.RegionSelectedEvent event) {
        onUpdateUi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A location picked while connected switches the line to it.
        if (requestCode == REQUEST_REGION && resultCode == Activity.RESULT_OK && Starter.INSTANCE.isConnected()) {
            Starter.INSTANCE.changeLine(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the view reflects a
        // selection made on another screen.
        onUpdateUi();
    }

    @Override
    protected void onDestroy() {
        // Guarded because unbinder is only set once onCreate reaches the bind call.
        if (unbinder != null) {
            unbinder.unbind();
        }
        super.onDestroy();
    }
}
