/*
 * Callback whose execute method takes no arguments and returns nothing.
 */
package com.melnovio.report;

public interface ReportAction {
    void execute();
}
