/*
 * Base of the store builders: each passes its store name once, and start and put return the
 * subclass type so chains keep the subclass methods. build hands the current data to TikReport as
 * a snapshot.
 */
package com.melnovio.report;

import com.tordevio.core.log.LogUtils;

/**
 * The start and build steps the store builders share: start clears the data and sets the store
 * and common fields; build snapshots it (nothing is sent unless started).
 */
abstract class ReportBuilder<B extends ReportBuilder<B>> extends BaseBuilder {
    private final String reportStore;

    ReportBuilder(String store) {
        this.reportStore = store;
    }

    @SuppressWarnings("unchecked")
    public B start() {
        start(reportStore);
        // The cast returns this typed as the subclass named by B.
        return (B) this;
    }

    @SuppressWarnings("unchecked")
    B put(String key, String value) {
        putData(key, value);
        return (B) this;
    }

    public ReportTask build() {
        // Without a start the data is cleared and a warning logged, but a snapshot is still taken.
        if (!isStart()) {
            clearData();
            LogUtils.w(getClass().getSimpleName() + " Report is not started");
        }
        return TikReport.getInstance().snapshotBuilder(this);
    }
}
