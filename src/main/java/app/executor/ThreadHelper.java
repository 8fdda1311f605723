/*
 * Static entry points for running work on the Android main thread through one Handler bound to the
 * main looper, or in the background through ExecutorCenter's shared pool. Every method ignores a
 * null runnable.
 */
package app.executor;

import android.os.Handler;
import android.os.Looper;

import com.tordevio.core.util.excutor.pool.PoolRunnable;

public class ThreadHelper {
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static int counter = 0;

    public static void runOnMainThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // Runs inline when already on the main thread, so the task finishes before this returns;
        // from any other thread it is queued and runs later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }


    /**
     * The first background call creates ExecutorCenter and its pool.
     */
    public static void execute(PoolRunnable runnable) {
        if (runnable == null) {
            return;
        }
        ExecutorCenter.getInstance().execute(runnable);


    }

    public static void execute(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        ExecutorCenter.getInstance().execute(runnable);
    }

    public static void executeDelayed(PoolRunnable runnable, long delayMs) {
        if (runnable == null) {
            return;
        }
        ExecutorCenter.getInstance().executeDelayed(runnable, delayMs);
    }

    public static void executeDelayed(Runnable runnable, long delayMs) {
        if (runnable == null) {
            return;
        }
        ExecutorCenter.getInstance().executeDelayed(runnable, delayMs);
    }

    /**
     * 主线程延迟执行
     */
    public static void postDelayed(Runnable runnable, long runnableDelay) {
        if (runnable == null) {
            return;
        }
        // The delay is in milliseconds from now; removeMainCallbacks with the same Runnable
        // instance cancels it if it has not yet run.
        mainHandler.postDelayed(runnable, runnableDelay);
    }


    public static void removeMainCallbacks(Runnable runnable) {
        if (runnable != null) {

            mainHandler.removeCallbacks(runnable);
        }
    }

}
