/*
 * Sets the status bar and navigation bar together from one flag. dark true turns the light-bar
 * appearance off, so the bar icons are drawn light against a dark screen.
 */
package com.melnovio.core.app;

import android.app.Activity;
import android.view.Window;

import app.compat.WindowCompatKt;

/**
 * Applies the system bar look of a screen: on a dark screen the bar icons are drawn light.
 */
public class WindowHelper {
    public static void apply(Activity activity, boolean dark) {
        Window window = activity.getWindow();
        WindowCompatKt.setLightStatusBars(window, !dark);
        WindowCompatKt.setLightNavigationBars(window, !dark);
    }
}
