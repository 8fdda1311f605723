/*
 * Gives network tests a fresh server on a fixed port and a reset network layer. Each test's server
 * starts before the test and stops after it. startApp clears the singletons by reflection and
 * reinitialises the SDK from the manifest meta-data, and idleUntil and result pump the Robolectric
 * main looper until asynchronous callbacks arrive. Subclasses call startApp themselves, so where a
 * test calls it decides which server state that start sees.
 */
package com.melnovio.network;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melnovio.network.api.ApiUrls;
import com.melnovio.network.api.DnsManager;
import com.melnovio.network.api.NetworkClient;
import com.melnovio.network.functions.ResponseObserver;
import com.melnovio.report.TikReport;
import com.tordevio.core.FobApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.BackendServer;

/**
 * Starts the backend stand-in where the settings point (R.array.product_url) and the network layer
 * as the app does (NetworkSdk.init with the manifest's meta-data), each time from a clean process
 * state: the singletons the app keeps are dropped, as a restart would. A test class that extends it
 * gets the server on PORT for each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestSupport.App.class)
public abstract class BackendTestSupport {
    /**
     * downServer takes over this same port once the server is stopped, so the app meets the same
     * address answering nothing.
     */
    public static final int PORT = 8443;

    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = startServer(PORT);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /**
     * Supplies the channel and app key that FobApp asks subclasses for; the Config annotation
     * makes Robolectric build this class as the application.
     */
    public static class App extends FobApp {
        @Override
        protected String getChannel() {
            return "google";
        }

        @Override
        protected String getAppKey() {
            return "test";
        }
    }

    public static BackendServer startServer(int port) throws Exception {
        BackendServer server = new BackendServer();
        // Retries the bind every 200 ms; the failure at i = 301, after about a minute of waiting,
        // is rethrown.
        for (int i = 0; ; i++) {
            try {
                server.start(port);
                return server;
            } catch (java.net.BindException e) {
                // another build's test may hold the port for a moment
                if (i > 300) throw e;
                Thread.sleep(200);
            }
        }
    }

    /** A listening socket on 127.0.0.1:port, waiting while another build's test holds the port. */
    public static java.net.ServerSocket bind(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                // Backlog 50, bound to the loopback address only.
                return new java.net.ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
            } catch (java.net.BindException e) {
                if (i > 300) throw e;
                Thread.sleep(200);
            }
        }
    }

    /** Holds a port that answers nothing (each connection is closed at once): a server that is down. */
    public static java.net.ServerSocket downServer(int port) throws Exception {
        java.net.ServerSocket socket = bind(port);
        // A background thread accepts and closes each connection until the caller closes the
        // socket, after which accept throws and the loop sees isClosed.
        new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    socket.accept().close();
                } catch (Exception ignored) {
                }
            }
        }).start();
        return socket;
    }

    /** A restart: the process-wide state of the network layer is dropped, then NetworkSdk.init runs. */
    public static void startApp() throws Exception {
        // Runs before init, so init builds new singletons instead of reusing those of the previous
        // start.
        restart();
        FobApp app = (FobApp) RuntimeEnvironment.getApplication();
        // Reads the manifest meta-data, so init gets the same settings as a real start.
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        NetworkSdk.init(app, true, info.metaData);
    }

    public static void restart() throws Exception {
        // Clears each class's static instance field by reflection; the names must match the
        // declared fields, or getDeclaredField throws NoSuchFieldException.
        for (Class<?> c : new Class<?>[]{UserSession2.class, LineManager.class, AppConfig.class, ConnectManager.class,
                TikReport.class, DnsManager.class}) {
            set(c, "instance", null);
        }
        // a new bus: Robolectric drops the main looper's messages between tests, which can leave the
        // old bus's main-thread poster waiting for a message that never comes
        set(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        set(com.melnovio.network.available.LineChecker.class, "instance", null);
        set(com.melnovio.network.available.ping.PingManager.class, "instance", null);
        set(NetworkClient.class, "INSTANCE", null);
        set(ApiUrls.class, "currentUrl", null);
        ((AtomicBoolean) get(ApiUrls.class, "urlSwitching")).set(false);
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Idles the looper before each check and polls every 20 ms, so work that background
        // responses post to the main thread runs before the condition is read.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Runs an API call and the main looper until its observer hears: the data, or the error. */
    public static <T> Object result(Consumer<ResponseObserver<T>> call) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new ResponseObserver<T>() {
            @Override
            public void onNext(T data) {
                result.set(data);
            }

            @Override
            public void onError(Throwable e) {
                result.set(e);
            }
        });
        // Either callback ends the wait; a null data value would keep it waiting until the
        // timeout.
        idleUntil(() -> result.get() != null);
        return result.get();
    }

    /**
     * Writes a static field regardless of access modifiers; null is passed as the target, so only
     * static fields work here.
     */
    public static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
