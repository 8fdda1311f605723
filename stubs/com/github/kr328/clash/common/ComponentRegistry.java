package com.github.kr328.clash.common;

import android.app.Application;
import android.content.ComponentName;

import com.github.kr328.clash.service.TunService;

/**
 * Stand-in for the Clash service module's component registry (outside code): the app's screen that
 * its tile opens, and its own service.
 */
public final class ComponentRegistry {
    public static final ComponentRegistry INSTANCE = new ComponentRegistry();
    private ComponentName tileComponent;

    private ComponentRegistry() {
    }

    public void init(Application application, ComponentName mainComponent, ComponentName tileComponent) {
        ApplicationHolder.init(application);
        this.tileComponent = tileComponent;
    }

    public ComponentName getTileComponent() {
        return tileComponent;
    }

    public ComponentName getServiceComponent() {
        return new ComponentName(ApplicationHolder.getApplication(), TunService.class);
    }
}
