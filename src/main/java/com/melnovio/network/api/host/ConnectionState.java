package com.melnovio.network.api.host;

import io.reactivex.Single;

/**
 * Connectivity tests: the connected flag as a Single, the URL speed test and the IP check.
 */
public interface ConnectionState {
    Single<Boolean> observeConnected();
    boolean startUrlSpeedTest();
    boolean startIpCheck();
    void reset();
    int getRunCount();
    long getLastLatency();
    long getLastCheckTime();
}
