package com.github.kr328.clash.service.expose;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.github.kr328.clash.common.constants.Intents;
import com.github.kr328.clash.service.ClashEngine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.clash.constants.ClashPermissions;

/**
 * Stand-in for the Clash service module's broadcast receiver (outside code): hands the service's
 * started, stopped and tunnel-state broadcasts to the observers, and tracks whether Clash runs.
 */
public class Broadcasts {
    private final Application application;
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private volatile boolean clashRunning;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intents.actionClashStarted().equals(action)) {
                clashRunning = true;
                for (Observer observer : observers) {
                    observer.onStarted();
                }
            } else if (Intents.actionClashStopped().equals(action)) {
                clashRunning = false;
                for (Observer observer : observers) {
                    observer.onStopped(intent.getStringExtra(Intents.EXTRA_STOP_REASON));
                }
            } else if (Intents.actionTunnelState().equals(action)) {
                for (Observer observer : observers) {
                    observer.onTunnelState(intent.getStringExtra(Intents.EXTRA_TUNNEL_STATE),
                            intent.getStringExtra(Intents.EXTRA_TUNNEL_DATA));
                }
            }
        }
    };

    public Broadcasts(Application application) {
        this.application = application;
    }

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public synchronized void register() {
        if (registered) {
            return;
        }
        // This stub filters only the started, stopped and tunnel-state actions, so
        // onServiceRecreated, onProfileChanged and onProfileLoaded are never called here, unlike
        // the real receiver, which dispatches those broadcasts too.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intents.actionClashStarted());
        filter.addAction(Intents.actionClashStopped());
        filter.addAction(Intents.actionTunnelState());
        String permission = ClashPermissions.INSTANCE.getReceiveBroadcastsPermission();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(receiver, filter, permission, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(receiver, filter, permission, null);
        }
        registered = true;
    }

    /**
     * Asks the service whether Clash runs now, e.g. after the app process was restarted.
     */
    public void refresh() {
        clashRunning = ClashEngine.isRunning();
    }

    public boolean isClashRunning() {
        return clashRunning;
    }

    public interface Observer {
        void onServiceRecreated();

        void onStarted();

        void onStopped(String cause);

        void onTunnelState(String state, String data);

        void onProfileChanged();

        void onProfileLoaded();
    }
}
