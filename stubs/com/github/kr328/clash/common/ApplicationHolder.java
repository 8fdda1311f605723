package com.github.kr328.clash.common;

import android.app.Application;

/**
 * Stand-in for the Clash service module's application holder (outside code): keeps the app for the
 * module's other classes.
 */
public final class ApplicationHolder {
    private static Application application;

    private ApplicationHolder() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
