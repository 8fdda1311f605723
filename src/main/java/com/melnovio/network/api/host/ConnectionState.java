package com.melnovio.network.api.host;

import io.reactivex.Single;

/**
 * Connection status exposed both as polled flags and as a Single of the connected flag.
 */
public interface ConnectionState {
    Single<Boolean> observeConnected();
    boolean isConnected();
    boolean isChecking();
    void reset();
    int getState();
    long getStartTime();
    long getLastCheckTime();
}
