package com.melnovio.network.api.host;

import io.reactivex.i0_2;

/**
 * Connection status exposed both as polled flags and as an i0_2 stream of the connected flag.
 */
public interface ConnectionState {
    i0_2<Boolean> observeConnected();
    boolean isConnected();
    boolean isChecking();
    void reset();
    int getState();
    long getStartTime();
    long getLastCheckTime();
}
