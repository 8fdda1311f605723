/*
 * A single-method callback that hands one message string to the listener.
 */
package com.dralarex.shadowsocks.operator;

/**
 * Receives the child processes' output lines ("error:..." lines are reported as connect errors).
 */
public interface SsCallback {
    void changeProcess(String msg);
}
