/*
 * Wraps an activity to get Android's VPN consent before a controller starts. prepareAndStart calls
 * VpnService.prepare, and a null intent means consent already exists, so the controller starts at
 * once. Otherwise the consent screen is launched through the activity's result registry. When the
 * user accepts, the callback goes back through VpnManager.prepareAndStart, which calls
 * prepareAndStart again with the primary controller; consent now exists and it starts.
 */
package com.melnovio.vpn_manager;

import app.proxy.VpnController;
import app.proxy.ProxyModels;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.ResUtils;
import com.tordevio.core.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

public class VpnPreparer {
    private static final String TAG = "VpnPreparer";
    private final ComponentActivity activity;
    private final ActivityResultCallback<ActivityResult> resultCallback;

    public VpnPreparer(ComponentActivity activity) {
        // Built once per preparer; it captures this, so acceptance re-enters the start path with
        // the same activity.
        resultCallback = result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                // Agree boostService
                VpnManager.getInstance().prepareAndStart(this);
            } else {
                // Does not agree
                ToastUtils.show(R.string.vpn_permission_denied);
                EventBus.getDefault().post(new ProxyModels.ErrorInfo("Preparer", "cancel agreeVpnAgreement resultCode = " + result.getResultCode()));
            }
        };
        this.activity = activity;
    }

    public void prepareAndStart(VpnController connector) {
        if (activity == null) {
            EventBus.getDefault().post(new ProxyModels.ErrorInfo("Preparer", "startService but context is null"));
            return;
        }

        // VpnService.prepare returns an intent only while the user has not yet granted this app
        // VPN consent.
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            /* 未同意使用前 */
            if (activity.isFinishing() || activity.isDestroyed()) {
                LogUtils.e(TAG, "invalid context ....... ");
                EventBus.getDefault().post(new ProxyModels.ErrorInfo("Preparer", "error lifecycle"));
                return;
            }
            try {
                // Registered by key with no lifecycle owner, so it can be called at any point in
                // the activity's life; on acceptance the start goes through VpnManager's primary
                // controller, not the connector passed in.
                ActivityResultLauncher<Intent> launcher =
                        activity.getActivityResultRegistry().register("vpn_service_request",
                                new ActivityResultContracts.StartActivityForResult(), resultCallback);
                LogUtils.i(TAG, "start request vpn services ....... ");
                launcher.launch(intent);
            } catch (Exception e) {
                LogUtils.e(TAG, "start VpnService exception = > " + e);
                String errorMessage = ResUtils.getString(R.string.novpn);
                ToastUtils.show(errorMessage);
                EventBus.getDefault().post(new ProxyModels.ErrorInfo("Preparer", errorMessage, e));
            }
            return;
        }
        /* 已同意使用后 */
        connector.startVpn();
    }

    /**
     * VpnManager uses this to drop config replies once the activity is gone.
     */
    public boolean isActivityAlive() {
        return this.activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
