package com.github.kr328.clash.service.clash.module;

import com.github.kr328.clash.service.expose.NotificationHooks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Clash service module's notification module (outside code): the app's hooks that
 * the service calls while it runs.
 */
public final class NotificationModule {
    private static final List<NotificationHooks> hooks = new CopyOnWriteArrayList<>();

    private NotificationModule() {
    }

    public static void register(NotificationHooks factory) {
        hooks.add(factory);
    }

    public static List<NotificationHooks> getHooks() {
        return hooks;
    }
}
