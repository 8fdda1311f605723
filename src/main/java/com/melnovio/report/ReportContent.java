/*
 * Turns a report's field map into one LogsBean of key-value pairs with a timestamp.
 */
package com.melnovio.report;

import com.melnovio.network.entity.report.LogsBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The fields of one report as a log entry, stamped with the time it is made (seconds).
 */
class ReportContent {
    private final Map<String, String> map;

    ReportContent(Map<String, String> map) {
        this.map = map;
    }

    LogsBean getLog() {
        List<LogsBean.KvBean> kv = new ArrayList<>();
        // Pairs follow the map's own iteration order.
        for (Map.Entry<String, String> e : map.entrySet()) {
            kv.add(new LogsBean.KvBean(e.getKey(), e.getValue()));
        }
        LogsBean log = new LogsBean();
        log.setKvX(kv);
        // Milliseconds are divided down to whole seconds: 12345678 ms gives 12345.
        log.setTimestampX(System.currentTimeMillis() / 1000);
        return log;
    }
}
