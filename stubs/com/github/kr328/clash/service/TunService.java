package com.github.kr328.clash.service;

import android.content.Intent;
import android.net.VpnService;

/**
 * Stand-in for the Clash TUN service (outside code): a VpnService whose engine is ClashEngine; the
 * TUN device itself is not opened. A revoke stops it with its cause.
 */
public class TunService extends VpnService {
    private ClashEngine engine;

    @Override
    public void onCreate() {
        super.onCreate();
        engine = new ClashEngine(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        engine.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        engine.stop("VPN permission revoked");
    }

    @Override
    public void onDestroy() {
        engine.destroy();
        super.onDestroy();
    }
}
