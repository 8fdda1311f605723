package compat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts a service that goes to the foreground: from Android O a background app must use
 * startForegroundService, and the service then calls startForeground.
 */
public final class ServiceLauncher {
    private ServiceLauncher() {
    }

    public static void start(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
