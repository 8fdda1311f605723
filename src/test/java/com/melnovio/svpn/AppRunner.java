/*
 * Drives activities and services under Robolectric the way a device would. launch fires the
 * launcher intent, then runUntil and run advance the main looper in 20 ms steps, each followed by
 * follow(). follow turns the intents the app posted into controllers: VPN services are created and
 * started, stopped services destroyed, new activities pushed on a stack, and finishing ones popped
 * with their result handed down. The static server is shared by every runner in the JVM, while
 * release only clears the bind-real-services property. close must run after each test so the next
 * begins with no activities or services.
 */
package com.melnovio.svpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;

import com.melnovio.network.BackendTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Plays the device's part for the app under Robolectric: the backend stand-in on this machine,
 * the launcher tap, the activity starts and finishes the app asks for, and the passing of time.
 */
public class AppRunner {
    /**
     * Set on the first server call and never cleared, so a later call with another port returns
     * this first server.
     */
    private static BackendServer server;

    /**
     * Controllers in the order they were started; the last one is the top activity.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Every activity class started, in order. */
    public final List<Class<?>> started = new ArrayList<>();
    /**
     * One controller per VPN service class, so a second start command reaches the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Starts the backend stand-in once per JVM and has bound services created and bound as on a
     * device; call it before the app is created (@BeforeClass), and {@link #release()} after.
     */
    public static BackendServer server() {
        return server(BackendTestSupport.PORT);
    }

    /** The same, with the backend stand-in on the given port of this machine. */
    public static synchronized BackendServer server(int port) {
        // Set on every call, even when the server already exists, because release clears the
        // property after each class.
        System.setProperty(BIND_REAL_SERVICES, "true");
        if (server == null) {
            try {
                server = BackendTestSupport.startServer(port);
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in", e);
            }
        }
        return server;
    }

    private static final long STEP_MS = 20;
    private static final String BIND_REAL_SERVICES = "robolectric.bindRealServices";

    public static void release() {
        System.clearProperty(BIND_REAL_SERVICES);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Taps the launcher icon and waits until the main screen is up. */
    public <T extends Activity> T launch(Class<T> mainClass) {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        start(intent);
        return waitFor(mainClass, 20_000);
    }

    /** Runs the main looper at the pace of the clock until the condition holds. */
    public void runUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline is measured in wall time, not on the looper's clock.
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out; top activity: " + top());
            }
            // The condition is checked before each step, so a condition already true returns
            // without running the looper.
            run(STEP_MS);
        }
    }

    /** Lets the given time pass: the main looper runs, started activities come up, finished ones go. */
    public void run(long ms) {
        long start = System.nanoTime();
        // When ms is not a multiple of STEP_MS it rounds up; for example, 30 ms runs two steps,
        // which is 40 ms of looper time.
        for (long done = 0; done < ms; done += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            follow();
            // ahead is how far looper time is ahead of wall time, in ms. Sleeping it off keeps
            // threads that run in real time in step with the looper; for example, a first step
            // taking 5 ms gives 0 + 20 - 5 = 15.
            long ahead = done + STEP_MS - (System.nanoTime() - start) / 1_000_000L;
            if (ahead > 0) {
                sleep(ahead);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public <T extends Activity> T waitFor(Class<T> cls, long timeoutMs) {
        runUntil(() -> cls.isInstance(top()), timeoutMs);
        return cls.cast(top());
    }

    public Activity top() {
        // Returns null when no activity is on the stack.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The home key: the top activity goes to the background. */
    public void home() {
        // Throws IndexOutOfBoundsException if no activity has been started yet.
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        // The activity stays on the stack, so reopen can bring it back.
        top.pause().stop();
    }

    /** Back to the app from the launcher. */
    public void reopen() {
        stack.get(stack.size() - 1).restart().resume();
        // Picks up anything the restart and resume posted.
        follow();
    }

    /** Ends every activity, so the next test starts with none. */
    public void close() {
        // Services are destroyed first, then activities from the top down.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already past that state
            }
        }
        stack.clear();
    }

    @SuppressWarnings("unchecked")
    private void follow() {
        Intent service;
        // Only VpnService subclasses get a controller; other started services are taken off the
        // queue and ignored.
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<?> cls = Class.forName(service.getComponent().getClassName());
                if (VpnService.class.isAssignableFrom(cls)) {
                    ServiceController<? extends Service> c = services.get(cls);
                    if (c == null) {
                        // Created once per class; later start intents reuse this controller.
                        c = Robolectric.buildService((Class<? extends Service>) cls, service).create();
                        services.put(cls, c);
                    }
                    // Every start command is delivered with flags 0 and startId 1.
                    c.withIntent(service).startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        while ((service = shadowOf(app()).getNextStoppedService()) != null) {
            // A stopped service that was never started here has no controller and is skipped.
            ServiceController<? extends Service> c = services.remove(classOf(service));
            if (c != null) {
                c.destroy();
            }
        }
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            // An intent without a component cannot be built into an activity, so it is dropped.
            if (next.getComponent() != null) {
                start(next);
            }
        }
        // Walks from the top down, so a removal does not shift the indices still to visit.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                c.pause().stop().destroy();
                // Only when the top activity finished does the one below return to the front,
                // after first receiving the finished activity's result.
                if (wasTop && !stack.isEmpty()) {
                    deliverResult(c.get(), stack.get(stack.size() - 1).get());
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void deliverResult(Activity finished, Activity below) {
        try {
            // Robolectric throws here when the one below did not start the finished activity for a
            // result; the catch treats that as nothing waiting.
            shadowOf(below).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        } catch (RuntimeException notStartedForResult) {
            // nothing waits for this one's result
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The current top is captured before the push. It is paused before the new activity's
            // setup and stopped after it, matching a device's order.
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (below != null && !below.get().isFinishing()) {
                below.pause();
            }
            started.add(cls);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.add(c);
            c.setup();
            if (below != null && !below.get().isFinishing()) {
                below.stop();
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
