/*
 * Window settings for an activity's status bar: drawing behind it, its color and dark or light
 * icons. The first two act through the activity's window; setLightStatusBar takes the window
 * itself.
 */
package com.tordevio.core.util.status;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import app.compat.WindowCompatKt;

/**
 * Status bar helpers, called before the activity sets its content view.
 */
public final class StatusBarUtils {
    private StatusBarUtils() {
    }

    /**
     * Lays the content out behind the status bar; the content view, once set, fits the system
     * windows.
     */
    public static void fitSystemWindows(Activity activity) {
        Window window = activity.getWindow();
        // Without this flag the window does not draw the bar background, so a color set by
        // setStatusBarColor would not show.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        ViewGroup content = window.getDecorView().findViewById(android.R.id.content);
        content.setFitsSystemWindows(true);
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        // colorRes is a color resource id, resolved against the activity's theme so that
        // theme-dependent colors resolve.
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes, activity.getTheme()));
    }

    public static void setLightStatusBar(Window window, boolean light) {
        // Light status bar icons exist only from API 23 on, so on older devices the call does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowCompatKt.setLightStatusBars(window, light);
        }
    }
}
