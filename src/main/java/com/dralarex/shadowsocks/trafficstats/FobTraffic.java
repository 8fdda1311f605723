/*
 * Measures this app's network bytes for one connected session. connect records the start time and
 * the uid's receive and transmit counters. disconnect subtracts those start values from the
 * current counters and stores the result in a TrafficUploadInfo. getUploadInfo returns that record
 * and clears it, so each session is returned only once.
 */
package com.dralarex.shadowsocks.trafficstats;

import android.net.TrafficStats;
import android.os.Process;

import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.TrafficUploadInfo;

/**
 * Counts the app's traffic between connect and disconnect. The finished session is handed out once
 * by getUploadInfo.
 */
public class FobTraffic {
    private static final FobTraffic INSTANCE = new FobTraffic();
    private SsConfig config;
    private long startTime;
    private long startRx;
    private long startTx;
    private TrafficUploadInfo lastSession;

    public static FobTraffic get() {
        return INSTANCE;
    }

    public synchronized TrafficUploadInfo getUploadInfo() {
        TrafficUploadInfo info = lastSession;
        lastSession = null;
        return info;
    }

    public synchronized void connect(SsConfig config) {
        this.config = config;
        startTime = System.currentTimeMillis();
        startRx = rx();
        startTx = tx();
    }

    public synchronized void disconnect() {
        // Without an earlier connect nothing is recorded. config is nulled at the end, so a second
        // disconnect is ignored as well.
        if (config == null) {
            return;
        }
        long now = System.currentTimeMillis();
        TrafficUploadInfo info = new TrafficUploadInfo();
        // Log time and duration are whole seconds: 125,900 ms elapsed is stored as "125".
        info.setLogTime(String.valueOf(now / 1000));
        info.setDuration(String.valueOf((now - startTime) / 1000));
        info.setServerIP(config.host);
        // Clamped at zero: a start of 5000 with a current count of 3000 stores "0" rather than
        // "-2000".
        info.setDownloadTotal(String.valueOf(Math.max(0, rx() - startRx)));
        info.setUploadTotal(String.valueOf(Math.max(0, tx() - startTx)));
        lastSession = info;
        config = null;
    }

    private static long rx() {
        // TrafficStats returns a negative value when the count is unsupported, and the clamp turns
        // that into 0.
        return Math.max(0, TrafficStats.getUidRxBytes(Process.myUid()));
    }

    private static long tx() {
        return Math.max(0, TrafficStats.getUidTxBytes(Process.myUid()));
    }
}
