package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.operator.SsCallback;

/**
 * Stand-in for the native ss-local process, which cannot run here: start marks it alive and reports
 * the start line to the callback, destroy ends it. No traffic passes.
 */
public class SsLocalProcess {
    private boolean alive;

    public static SsLocalProcess createSsLocal(Context context, SsConfig config) {
        return new SsLocalProcess();
    }

    public void start(SsCallback callback) {
        alive = true;
        callback.changeProcess("ss-local started");
    }

    public boolean isAlive() {
        return alive;
    }

    public void destroy() {
        alive = false;
    }
}
