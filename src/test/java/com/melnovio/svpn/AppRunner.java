package com.melnovio.svpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Plays the device's part for the app under Robolectric: the backend stand-in on this machine,
 * the launcher tap, the activity starts and finishes the app asks for, and the passing of time.
 */
public class AppRunner {
    public static final int PORT = 8443;
    private static BackendServer server;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Every activity class started, in order. */
    public final List<Class<?>> started = new ArrayList<>();

    /** Starts the backend stand-in once per JVM; call it before the app is created (@BeforeClass). */
    public static synchronized BackendServer server() throws Exception {
        if (server == null) {
            server = new BackendServer();
            server.start(PORT);
        }
        return server;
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
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out; top activity: " + top());
            }
            run(50);
        }
    }

    /** Lets the given time pass: the main looper runs, started activities come up, finished ones go. */
    public void run(long ms) {
        for (long left = ms; left > 0; left -= 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
            follow();
            try {
                Thread.sleep(Math.min(20, left));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public <T extends Activity> T waitFor(Class<T> cls, long timeoutMs) {
        runUntil(() -> cls.isInstance(top()), timeoutMs);
        return cls.cast(top());
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The home key: the top activity goes to the background. */
    public void home() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause().stop();
    }

    /** Back to the app from the launcher. */
    public void reopen() {
        stack.get(stack.size() - 1).restart().resume();
        follow();
    }

    /** Ends every activity, so the next test starts with none. */
    public void close() {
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

    private void follow() {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                start(next);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                c.pause().stop().destroy();
                if (wasTop && !stack.isEmpty()) {
                    deliverResult(c.get(), stack.get(stack.size() - 1).get());
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
    }

    private void deliverResult(Activity finished, Activity below) {
        try {
            shadowOf(below).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        } catch (RuntimeException notStartedForResult) {
            // nothing waits for this one's result
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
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
