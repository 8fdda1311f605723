package com.github.kr328.clash.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Clash proxy-only service (outside code), run by the same ClashEngine as
 * TunService.
 */
public class ClashService extends Service {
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
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        engine.destroy();
        super.onDestroy();
    }
}
