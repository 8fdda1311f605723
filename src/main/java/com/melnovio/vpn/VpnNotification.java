/*
 * Keeps one ongoing, low-priority notification for the VPN service and rewrites its text as the
 * connection state changes. The constructor builds a single NotificationCompat.Builder carrying
 * the app icon, a launch intent and the state-0 text. Later callbacks change that shared builder
 * and repost it under NOTIFICATION_ID, so each post replaces the one before. updateStatus maps
 * integer states to string resources and posts for most of them but cancels for state 4, while
 * createNotification hands the builder's current content to the foreground service.
 */
package com.melnovio.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.UUID;

import navigation.IntentFactory;

public class VpnNotification implements VpnNotifier {
    /**
     * Shared by every callback, so a title or text set by one call persists into later posts and
     * into createNotification.
     */
    private final NotificationCompat.Builder builder;

    public VpnNotification(Context context) {
        builder = createBuilder(context, getStateText(context, 0));
    }

    private static NotificationCompat.Builder buildNotification(Context context, CharSequence title, CharSequence message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManager = getNotificationManager(context);
            // Must equal the builder's channel id below; on Android O and above a notification is
            // only shown on a channel that exists.
            String channelId = "1";
            NotificationChannel channel = new NotificationChannel(channelId, "Channel1", NotificationManager.IMPORTANCE_LOW);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        Intent intent = IntentFactory.createLaunchIntent(context);
        intent.putExtra("notice", 1);
        // Brings an existing instance of the launched activity to the front instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent contentIntent;
        // FLAG_IMMUTABLE is added from API 23; FLAG_CANCEL_CURRENT replaces any earlier pending
        // intent with request code 0, so the new extras take effect.
        contentIntent = PendingIntent.getActivity(context, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String channelId = "1";
        int resIcon = appInfo.icon;
        // Ongoing keeps it from being swiped away, and onlyAlertOnce keeps the frequent reposts
        // silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title).setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false).setPriority(Notification.PRIORITY_LOW).setSmallIcon(resIcon);
        if (!TextUtils.isEmpty(message)) {
            builder.setContentText(message);
        }
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        return builder;
    }

    private static void cancelNotification(Context mContext) {
        NotificationManagerCompat mNotificationManager = getNotificationManager(mContext);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Returns null only when the system notification service is unavailable; callers then skip
     * posting or cancelling.
     */
    private static NotificationManagerCompat getNotificationManager(Context mContext) {
        NotificationManager androidNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (androidNotificationManager == null) {
            return null;
        }
        return NotificationManagerCompat.from(mContext);
    }

    /**
     * Posting under the fixed id replaces any notification already shown, rather than adding
     * another.
     */
    private static Notification postNotification(Context mContext, NotificationCompat.Builder builder) {
        NotificationManagerCompat notificationManager = getNotificationManager(mContext);
        if (notificationManager == null) {
            return null;
        }
        Notification notification = builder.build();
        if (notification != null) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
        return notification;
    }

    /**
     * States 1 and 3 both give the connecting text, and an unlisted state gives null; for example,
     * updateStatus(context, 7) sets null content text and reposts.
     */
    private static CharSequence getStateText(Context context, int state) {
        if (state == 2) {
            return context.getString(R.string.state_connected);
        }
        if (state == 1) {
            return context.getString(R.string.state_connecting);
        }
        if (state == 4) {
            return context.getString(R.string.state_disconnected);
        }
        if (state == 3) {
            return context.getString(R.string.state_connecting);
        }
        if (state == 0) {
            return context.getString(R.string.state_noprocess);
        }
        return null;
    }

    private static Notification createNotificationForState(Context context, NotificationCompat.Builder builder, int state) {
        // State 4 removes the notification instead of updating it
        if (state != 4) {
            return updateNotificationText(context, builder, getStateText(context, state));
        } else {
            // Removes the posted notification but leaves the builder as it is, so a later
            // createNotification still carries the last text.
            cancelNotification(context);
            return null;
        }
    }

    /**
     * The text is written into the shared builder first, so it survives even when no manager is
     * available to post it.
     */
    private static Notification updateNotificationText(Context context, NotificationCompat.Builder builder, CharSequence state) {
        builder.setContentText(state);
        return postNotification(context, builder);
    }

    @Override
    public void onProfileLoaded(Context context, UUID uuid, String name) {
        // The title, which the constructor set to the state-0 text, becomes the profile name, and
        // the text switches to the state-2 string.
        builder.setContentTitle(name);
        builder.setContentText(getStateText(context, 2));
        postNotification(context, builder);
    }

    @Override
    public void onTrafficUpdate(Context context, long download, long upload, long downloadTotal, long uploadTotal) {
    }

    @Override
    public void updateStatus(Context context,int state) {
         createNotificationForState(context, builder, state);
    }

    @Override
    public void onStop(Context context) {

    }

    @Override
    public void dismiss(Context context) {
        cancelNotification(context);
    }

    /**
     * The state text goes in as the title with no content text, so the first notification shows
     * the state in its title line.
     */
    private static NotificationCompat.Builder createBuilder(Context context, CharSequence state) {
        return buildNotification(context, state, null);
    }

    @Override
    public Notification createNotification(Context context) {
        // Builds from the builder's current state without posting; the caller shows it, for
        // example through startForeground.
        return builder.build();
    }

    /**
     * Has the implicit no-argument constructor, so NotifierProvider can instantiate it
     * reflectively.
     */
    public static class DefaultNotifierFactory implements NotifierFactory {
        @Override
        public VpnNotifier create(Context context) {
            return new VpnNotification(context);
        }
    }
}
