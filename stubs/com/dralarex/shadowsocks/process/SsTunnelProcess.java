package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.operator.SsCallback;

/**
 * Stand-in for the native ss-tunnel process, which cannot run here: start marks it alive and reports
 * the start line to the callback, destroy ends it. No traffic passes.
 */
public class SsTunnelProcess {
    private boolean alive;

    public static SsTunnelProcess createSsTunnel(Context context, SsConfig config) {
        return new SsTunnelProcess();
    }

    public void start(SsCallback callback) {
        alive = true;
        callback.changeProcess("ss-tunnel started");
    }

    public boolean isAlive() {
        return alive;
    }

    public void destroy() {
        alive = false;
    }
}
