/*
 * Defines the callbacks a VPN service uses to keep its status notification current, plus a factory
 * that builds a notifier from a Context. VpnNotification and ClashNotifications post, cancel and
 * start the foreground service under the shared NOTIFICATION_ID.
 */
package com.melnovio.vpn;

import android.app.Notification;
import android.content.Context;

import java.util.UUID;

public interface VpnNotifier {
    /**
     * One id for the foreground notification and every later post or cancel.
     */
    public static final int NOTIFICATION_ID = 10001;

    interface NotifierFactory {
        VpnNotifier create(Context context);
    }

    public void onProfileLoaded(Context context, UUID uuid, String name);

    public void onTrafficUpdate(Context context, long download, long upload, long downloadTotal, long uploadTotal);

    public void updateStatus(Context context,int state);

    public void onStop(Context context);

    public void dismiss(Context context);

    /**
     * Result is passed to startForeground, so it must not be null there.
     */
    public Notification createNotification(Context context);
}
