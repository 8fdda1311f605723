/*
 * A process-wide singleton holding one connected flag. volatile makes a write on one thread
 * visible to reads on other threads without locking.
 */
package com.melnovio.core.app;

/**
 * Process-wide holder of the tunnel state that Starter records on connect and on error.
 */
public class AppState {
    private static final AppState INSTANCE = new AppState();
    private volatile boolean connected;

    public static AppState getInstance() {
        return INSTANCE;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
