/*
 * Abstract VPN service that holds the connection state and a single client callback, and routes
 * binder calls. Start and stop are queued on one worker thread, route calls go straight to
 * SsOperator, and state reads return the volatile field. Subclasses do the work in startRunner and
 * stopRunner and report through changeState, changeProcess and the two updaters, each of which
 * forwards to the callback when one is registered.
 */
package com.dralarex.shadowsocks;

import android.content.Context;
import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteException;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.dralarex.shadowsocks.operator.SsCallback;
import com.dralarex.shadowsocks.operator.SsOperator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The service side of IShadowsocksService: keeps the state and the one registered callback, and
 * runs start and stop requests one after the other off the binder thread.
 */
public abstract class BaseService extends VpnService implements SsCallback {
    /**
     * A single thread runs queued jobs in submission order, so a start followed by a stop never
     * overlaps, and each finishes before the next begins.
     */
    private final ExecutorService runner = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the binder thread reads it in getState while the worker thread writes it in
     * changeState.
     */
    private volatile int state = Constants.State.IDLE;
    /**
     * Holds at most one client; a second registerCallback replaces the first, and
     * unregisterCallback clears it no matter who registered.
     */
    private volatile IShadowsocksCallback callback;

    protected final IBinder binder = new IShadowsocksService.Stub() {
        @Override
        public int changeModel(String value) {
            return SsOperator.get().changeRoute(value);
        }

        @Override
        public String getModel() {
            return SsOperator.get().getRoute();
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public void registerCallback(IShadowsocksCallback cb) {
            callback = cb;
        }

        @Override
        public void start(SsConfig config) {
            // A null config is dropped without a state change or a reply.
            if (config != null) {
                runner.execute(() -> {
                    try {
                        startRunner(config);
                    } catch (RuntimeException e) {
                        // A runtime failure in startRunner is logged and reported as ERROR with
                        // its message; other throwables are not caught here.
                        LogUtils.e(getTag(), "startRunner " + e);
                        changeState(Constants.State.ERROR, e.getMessage());
                    }
                });
            }
        }

        @Override
        public void stop() {
            // Queued behind any pending start, so a stop issued right after a start waits for
            // startRunner to return.
            runner.execute(() -> stopRunner(true));
        }

        @Override
        public void unregisterCallback() {
            callback = null;
        }
    };

    public abstract Context getContext();

    public abstract String getTag();

    public abstract void startRunner(SsConfig config);

    public abstract void stopRunner(boolean stopService);

    public abstract void stopBackgroundService();

    public int getSSState() {
        return state;
    }

    public void changeState(int state) {
        changeState(state, null);
    }

    public void changeState(int state, String msg) {
        LogUtils.i(getTag(), "changeState " + state + (msg == null ? "" : " " + msg));
        this.state = state;
        // Reading the field once into a local keeps a concurrent unregisterCallback from nulling
        // it between the check and the call; every notifier below uses the same pattern.
        IShadowsocksCallback cb = callback;
        if (cb != null) {
            try {
                cb.onStatusChanged(state);
            } catch (RemoteException e) {
                // A dead or failing client only costs a log line; the new state has already been
                // stored.
                LogUtils.e(getTag(), "onStatusChanged " + e);
            }
        }
    }

    @Override
    public void changeProcess(String msg) {
        IShadowsocksCallback cb = callback;
        // A null message is skipped, so the client never receives a null stderr string.
        if (cb != null && msg != null) {
            try {
                cb.onProcessChanged(msg);
            } catch (RemoteException e) {
                LogUtils.e(getTag(), "onProcessChanged " + e);
            }
        }
    }

    public void updateTrafficRate(TrafficUploadInfo info) {
        IShadowsocksCallback cb = callback;
        if (cb != null) {
            try {
                cb.onLastTimeTraffic(info);
            } catch (RemoteException e) {
                LogUtils.e(getTag(), "onLastTimeTraffic " + e);
            }
        }
    }

    public void updateLiveInfo(VpnLiveInfo info) {
        IShadowsocksCallback cb = callback;
        if (cb != null) {
            try {
                cb.onLastLiveInfo(info);
            } catch (RemoteException e) {
                LogUtils.e(getTag(), "onLastLiveInfo " + e);
            }
        }
    }

    /**
     * The kill switch: the connection is dead while the network works, so the VPN is stopped.
     */
    public void vpnStop() {
        runner.execute(() -> stopRunner(true));
    }
}
