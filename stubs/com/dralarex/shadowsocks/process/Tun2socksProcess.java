package com.dralarex.shadowsocks.process;

import android.content.Context;

import com.dralarex.shadowsocks.operator.SsCallback;

/**
 * Stand-in for the native tun2socks process (libtun2socks.so), which cannot run here: start reports
 * its command line to the callback. No traffic passes.
 */
public class Tun2socksProcess {
    public static Tun2socksProcess createTun2socks(Context context) {
        return new Tun2socksProcess();
    }

    public void start(String cmd, SsCallback callback) {
        callback.changeProcess("tun2socks started: " + cmd);
    }

    public void destroy() {
        // nothing runs
    }
}
