/*
 * Requests the post-notifications permission from an activity, only where the system has it and it
 * is not yet granted.
 */
package com.melnovio.svpn;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for the notification permission (Android 13 and later) that the VPN status notification
 * needs.
 */
public class NotificationPermissionUtils {
    /**
     * The answer comes back to the activity's onRequestPermissionsResult with this code.
     */
    public static final int REQUEST_CODE = 1001;

    public static void request(Activity activity) {
        // POST_NOTIFICATIONS exists only from API 33; below that nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
        }
    }
}
