package com.github.kr328.clash.service.expose;

import android.app.Service;
import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the Clash service module's per-service hooks (outside code): create is called when
 * the service starts, the callback's members as it runs.
 */
public interface NotificationHooks {
    Callback create(Service service);

    interface Callback {
        void onStop(Context context);

        void onProfileLoaded(Context context, UUID uuid, String name);

        /**
         * Both values are packed as com.github.kr328.clash.common.util.Traffic describes.
         */
        void onTraffic(Context context, long now, long total);

        void onForeground(Service service);
    }
}
