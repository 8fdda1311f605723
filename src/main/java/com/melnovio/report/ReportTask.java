package com.melnovio.report;

/**
 * Deferred report. send sends or skips the captured data.
 */
public interface ReportTask {
    void send();

    default void report() {
        send();
    }
}
