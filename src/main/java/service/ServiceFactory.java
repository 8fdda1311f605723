/*
 * Holder, a singleton, makes a new ServiceFactory for each service run; start and stop here only
 * log under the ServiceFactory tag.
 */
package service;

import android.content.Context;
import com.tordevio.core.log.LogUtils;

/**
 * Side jobs tied to the Clash service's lifetime. The service calls start when it runs and stop when
 * it ends; onStopRequest asks the service to stop.
 */
public class ServiceFactory {
    private static final String TAG = "ServiceFactory";

    public ServiceFactory(Context context, Runnable onStopRequest) {
    }

    public void start(Context context) {
        LogUtils.i(TAG, "clash service started");
    }

    public void stop(Context context) {
        LogUtils.i(TAG, "clash service stopped");
    }

    public static class Holder {
        /**
         * Built when Holder is first used, so getInstance needs no locking.
         */
        private static final Holder INSTANCE = new Holder();

        public static Holder getInstance() {
            return INSTANCE;
        }

        public ServiceFactory create(Context context, Runnable onStopRequest) {
            return new ServiceFactory(context, onStopRequest);
        }
    }
}
