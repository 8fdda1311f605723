package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.operator.SsCallback;

/**
 * Stand-in for the native pdnsd process, which cannot run here: start marks it alive and reports
 * the start line to the callback, destroy ends it. No traffic passes.
 */
public class PdnsdProcess {
    private boolean alive;

    public static PdnsdProcess createPdnsd(Context context, SsConfig config) {
        return new PdnsdProcess();
    }

    public static int getPdnsdPort() {
        return 5450;
    }

    public static int getPdnsdLocalPort() {
        return 5451;
    }

    public void start(SsCallback callback) {
        alive = true;
        callback.changeProcess("pdnsd started");
    }

    public boolean isAlive() {
        return alive;
    }

    public void destroy() {
        alive = false;
    }
}
