package com.github.kr328.clash.service.expose;

import android.content.Context;

/**
 * Stand-in for the Clash service module's start and stop hooks (outside code). The app puts its
 * factory in Factory.instance; the service calls it when it starts and stops.
 */
public interface ServiceHooks {
    void onStarted(Context context);

    void onStopped(Context context);

    interface Factory {
        ServiceHooks create(Context context);
    }

    final class Holder {
        public static volatile Factory factory;

        private Holder() {
        }
    }
}
