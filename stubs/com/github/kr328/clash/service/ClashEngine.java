package com.github.kr328.clash.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.github.kr328.clash.common.constants.Intents;
import com.github.kr328.clash.core.Clash;
import com.github.kr328.clash.service.clash.module.NotificationModule;
import com.github.kr328.clash.service.data.Database;
import com.github.kr328.clash.service.expose.ClashKt;
import com.github.kr328.clash.service.expose.NotificationHooks;
import com.github.kr328.clash.service.expose.ServiceHooks;
import com.github.kr328.clash.service.store.ServiceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.clash.constants.ClashPermissions;

/**
 * Stand-in for the Clash service's runtime (outside code; the real one drives the native core and
 * the TUN device). On start it loads the active profile that the app imported, calls the app's
 * hooks, broadcasts started, health-checks the proxies and reports traffic each second; a stop
 * request, a revoke or a profile that can't be loaded stops it with the hooks and the stopped
 * broadcast (with the cause, if any).
 */
public class ClashEngine {
    private static final String TAG = "ClashEngine";
    private static volatile boolean running;
    private final Service service;
    private final HandlerThread thread = new HandlerThread("clash-core");
    private final Handler handler;
    private final List<NotificationHooks.Callback> callbacks = new ArrayList<>();
    private ServiceHooks serviceHooks;
    private boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = Clash.queryTrafficNow();
            long total = Clash.queryTrafficTotal();
            for (NotificationHooks.Callback callback : callbacks) {
                callback.onTraffic(service, now, total);
            }
            handler.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stop(null);
        }
    };

    public ClashEngine(Service service) {
        this.service = service;
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static boolean isRunning() {
        return running;
    }

    public void start() {
        handler.post(() -> {
            if (started) {
                return;
            }
            ServiceStore store = new ServiceStore(service);
            UUID uuid = store.getActiveProfile();
            try {
                if (uuid == null) {
                    throw new IllegalStateException("no active profile");
                }
                Clash.load(ClashKt.getProfileConfigFile(service, uuid));
            } catch (Exception e) {
                Log.w(TAG, "load profile: " + e);
                broadcastStopped("load profile: " + e.getMessage());
                service.stopSelf();
                return;
            }
            started = true;
            running = true;
            String name = Database.INSTANCE.profileDao(service).queryName(uuid);
            for (NotificationHooks hooks : NotificationModule.getHooks()) {
                NotificationHooks.Callback callback = hooks.create(service);
                callbacks.add(callback);
                callback.onProfileLoaded(service, uuid, name);
                callback.onForeground(service);
            }
            ServiceHooks.Factory factory = ServiceHooks.Holder.factory;
            if (factory != null) {
                serviceHooks = factory.create(service);
                serviceHooks.onStarted(service);
            }
            IntentFilter filter = new IntentFilter(Intents.actionRequestStop());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                service.registerReceiver(stopReceiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
            } else {
                service.registerReceiver(stopReceiver, filter, null, handler);
            }
            broadcast(new Intent(Intents.actionClashStarted()));
            tick.run();
            broadcastTunnelState("health_check_process_start");
            Clash.healthCheck();
            broadcastTunnelState("health_check_process_done");
        });
    }

    /**
     * A null or empty cause is a normal stop.
     */
    public void stop(String cause) {
        handler.post(() -> {
            if (!started) {
                return;
            }
            started = false;
            running = false;
            handler.removeCallbacks(tick);
            service.unregisterReceiver(stopReceiver);
            for (NotificationHooks.Callback callback : callbacks) {
                callback.onStop(service);
            }
            callbacks.clear();
            if (serviceHooks != null) {
                serviceHooks.onStopped(service);
                serviceHooks = null;
            }
            Clash.clear();
            broadcastStopped(cause);
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            service.stopSelf();
        });
    }

    public void destroy() {
        stop(null);
        handler.post(thread::quitSafely);
    }

    private void broadcastStopped(String cause) {
        broadcast(new Intent(Intents.actionClashStopped()).putExtra(Intents.EXTRA_STOP_REASON, cause));
    }

    private void broadcastTunnelState(String state) {
        broadcast(new Intent(Intents.actionTunnelState()).putExtra(Intents.EXTRA_TUNNEL_STATE, state));
    }

    private void broadcast(Intent intent) {
        intent.setPackage(service.getPackageName());
        service.sendBroadcast(intent, ClashPermissions.INSTANCE.getReceiveBroadcastsPermission());
    }
}
