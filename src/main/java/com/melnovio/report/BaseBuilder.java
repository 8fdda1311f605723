/*
 * Reports built by hand: start picks the store and resets data, andPut adds fields, report
 * snapshots and sends at once.
 */
package com.melnovio.report;

import android.os.Bundle;

/**
 * A builder that sends itself: start(store), andPut..., report().
 */
public class BaseBuilder extends DataBuilder {

    public BaseBuilder start(String store) {
        // Data from any earlier use is dropped first, so one builder can be reused for many
        // reports.
        clearData();
        setStore(store);
        setStart(true);
        putCommon();
        return this;
    }

    public BaseBuilder andPut(String key, String value) {
        putData(key, value);
        return this;
    }

    public BaseBuilder andPutAll(Bundle bundle) {
        putDataAll(bundle);
        return this;
    }

    public void report() {
        // The builder's data at this moment is snapshotted, so later puts do not change the sent
        // report.
        TikReport.getInstance().snapshotBuilder(this).send();
    }
}
