package com.melnovio.vpn_manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.proxy.LocalProxyManager;
import app.proxy.ProxyModels;

import com.github.kr328.clash.service.ClashEngine;
import com.github.kr328.clash.service.RemoteService;
import com.github.kr328.clash.service.TunService;
import com.github.kr328.clash.service.clash.module.NotificationModule;
import com.melnovio.network.BackendTestSupport;
import com.melnovio.vpn.clash.ClashServiceClient;
import com.melnovio.vpn.clash.ProfileStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the VPN engines under Robolectric: it binds the Clash remote service,
 * creates and starts the services that the app asks for, and collects the engine events. reset()
 * drops the process-wide state, as a new process would.
 */
public class VpnTestHost {
    public final List<Object> events = new CopyOnWriteArrayList<>();
    public ServiceController<TunService> tun;
    private final Application app = RuntimeEnvironment.getApplication();

    public VpnTestHost() throws Exception {
        BackendTestSupport.set(VpnManager.class, "instance", null);
        BackendTestSupport.set(ProfileStore.class, "instance", null);
        BackendTestSupport.set(EventBus.class, "defaultInstance", null);
        java.lang.reflect.Field remoteManager = ClashServiceClient.class.getDeclaredField("remoteManager");
        remoteManager.setAccessible(true);
        remoteManager.set(ClashServiceClient.instance, null);
        NotificationModule.getHooks().clear();
        LocalProxyManager.setProxyRunning(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class),
                Robolectric.setupService(RemoteService.class).onBind(null));
        EventBus.getDefault().register(this);
    }

    /**
     * Ends the Clash service that the test started, as the system would when the process ends.
     */
    public void close() throws InterruptedException {
        if (tun != null) {
            tun.destroy();
            runUntil(() -> !ClashEngine.isRunning());
        }
    }

    @Subscribe
    public void on(ProxyModels.NameHolder event) {
        events.add(event);
    }

    @Subscribe
    public void on(ProxyModels.EnabledFlag event) {
        events.add(event);
    }

    @Subscribe
    public void on(ProxyModels.Flags event) {
        events.add(event);
    }

    @Subscribe
    public void on(ProxyModels.ErrorInfo event) {
        events.add(event);
    }

    public <T> T first(Class<T> type) {
        for (Object event : events) {
            if (type.isInstance(event)) {
                return type.cast(event);
            }
        }
        return null;
    }

    /**
     * Runs the main looper, starting the Clash service when the app asks for it, until the
     * condition holds.
     */
    public void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && TunService.class.getName().equals(intent.getComponent().getClassName())) {
                tun = Robolectric.buildService(TunService.class, intent).create().startCommand(0, 1);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out, events " + events);
            }
            Thread.sleep(10);
        }
    }
}
