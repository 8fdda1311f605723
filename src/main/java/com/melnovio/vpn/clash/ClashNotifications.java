/*
 * Connects a VpnNotifier to the Clash service's notification hooks. register asks the provider for
 * a notifier and, if one is returned, registers a hooks factory with NotificationModule. That
 * factory gives each service a new callback wrapping the same notifier, so every service drives
 * one shared notification. The callbacks forward traffic, foreground, stop and profile events to
 * the notifier, while cancelNotification removes the notification by id on its own.
 */
package com.melnovio.vpn.clash;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.github.kr328.clash.common.util.Traffic;
import com.github.kr328.clash.service.clash.module.NotificationModule;
import com.github.kr328.clash.service.expose.NotificationHooks;
import com.melnovio.vpn.NotifierProvider;
import com.melnovio.vpn.VpnNotifier;

import java.util.UUID;

public class ClashNotifications {

    public static void cancelNotification(Context context) {
        NotificationManagerCompat mNotificationManager = getNotificationManager(context);
        if (mNotificationManager != null) {
            // The id VpnNotification posts under, so this removes its notification.
            mNotificationManager.cancel(VpnNotifier.NOTIFICATION_ID);
        }
    }

    /**
     * Returns null only when the system notification service is unavailable, in which case nothing
     * is cancelled.
     */
    private static NotificationManagerCompat getNotificationManager(Context mContext) {
        NotificationManager androidNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (androidNotificationManager == null) {
            return null;
        }
        return NotificationManagerCompat.from(mContext);
    }

    public static void register(Context context, NotifierProvider provider) {
        VpnNotifier notifier = provider.create(context);
        // A null notifier, from an unset class or a failed instantiation, means this call
        // registers no hooks.
        if (notifier != null) {
            NotificationModule.register(new ServiceCallbackFactory(notifier));
        }
    }

    private static class ServiceCallbackFactory implements NotificationHooks {
        private final VpnNotifier notifier;

        private ServiceCallbackFactory(VpnNotifier notifier) {
            this.notifier = notifier;
        }

        @Override
        public NotificationHooks.Callback create(android.app.Service service) {
            return new ServiceCallback(service, notifier);
        }

    }

    private static class ServiceCallback implements NotificationHooks.Callback {
        private final VpnNotifier notifier;

        public ServiceCallback(Context context, VpnNotifier notifier) {
            this.notifier = notifier;
        }


        @Override
        public void onTraffic(Context context, long trafficNow, long trafficTotal) {
            // Each raw counter fills two notifier arguments, one through Traffic.download and one
            // through Traffic.upload.
            notifier.onTrafficUpdate(context, Traffic.download(trafficNow), Traffic.upload(trafficNow), Traffic.download(trafficTotal), Traffic.upload(trafficTotal));
        }

        @Override
        public void onForeground(Service service) {
            // The notifier's current notification goes under NOTIFICATION_ID, so its later posts
            // and cancels act on this same foreground notification.
            service.startForeground(VpnNotifier.NOTIFICATION_ID, notifier.createNotification(service));
        }


        @Override
        public void onStop(Context context) {
            notifier.onStop(context);
        }

        @Override
        public void onProfileLoaded(Context context, UUID uuid, String name) {
            notifier.onProfileLoaded(context, uuid, name);
        }

    }
}
