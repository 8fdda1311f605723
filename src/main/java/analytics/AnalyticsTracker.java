/*
 * A process-wide singleton that turns analytics calls into info log lines; logEvent forwards to
 * logEventWithBundle with no parameters, so both paths end in one LogUtils.i call.
 */
package analytics;

import android.os.Bundle;
import com.tordevio.core.log.LogUtils;

/**
 * The app's analytics wrapper. The analytics service behind it can't be had, so each event is
 * written to the log under the tag "AnalyticsTracker", with its parameters when it has any.
 */
public class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";

    private static volatile AnalyticsTracker instance;

    public static AnalyticsTracker getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner one stops two racing threads from each creating an instance; volatile publishes
        // the finished object to other threads.
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                if (instance == null) {
                    instance = new AnalyticsTracker();
                }
            }
        }
        return instance;
    }

    public void logEvent(String name) {
        logEventWithBundle(name, null);
    }

    public void logEventWithBundle(String name, Bundle params) {
        LogUtils.i(TAG, params == null ? name : name + " " + params);
    }
}
