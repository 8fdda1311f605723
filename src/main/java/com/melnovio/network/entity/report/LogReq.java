/*
 * Groups a collection of log entries with the project and logstore names they belong to.
 */
package com.melnovio.network.entity.report;

import java.util.Collection;

import model.Copyable;

public class LogReq implements Copyable {

    public String project;
    public String logstore;
    public Collection<LogsBean> logs;

}
