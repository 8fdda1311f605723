package com.melnovio.report;

/**
 * Deferred report. execute sends or skips the captured data.
 */
public interface ReportTask {
    void execute();
}
