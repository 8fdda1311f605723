/*
 * Exposes the tile and service component names through one shared instance, delegating each read
 * to the common component registry on every call.
 */
package app.clash.constants;

import android.content.ComponentName;

import com.github.kr328.clash.common.ComponentRegistry;

import org.jetbrains.annotations.NotNull;

/**
 * 系统常量  系统ComponentName对象
 */
public final class ClashComponents {
    @NotNull
    public static final ClashComponents INSTANCE = new ClashComponents();

    @NotNull
    public final ComponentName getTileComponent() {
        return ComponentRegistry.INSTANCE.getTileComponent();
    }

    @NotNull
    public final ComponentName getServiceComponent() {
        return ComponentRegistry.INSTANCE.getServiceComponent();
    }

    /**
     * Private, so INSTANCE is the only object.
     */
    private ClashComponents() {
    }
}
