/*
 * Lazily creates one shared ExecutorPool, sized CPU_COUNT + 1, and routes tasks to it immediately
 * or after a delay. PoolRunnable tasks are wrapped so their run time is measured and logged when
 * over two seconds, unless the task disables time logging; plain Runnables go to the pool
 * unwrapped. Null tasks are logged and dropped, and submitDelayed then returns null.
 */
package app.executor;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.excutor.pool.ExecutorPool;
import com.tordevio.core.util.excutor.pool.PoolFactory;
import com.tordevio.core.util.excutor.pool.PoolRunnable;

import java.util.concurrent.Future;

public class ExecutorCenter {
    public static final int CPU_COUNT;
    private static final String TAG = "ExecutorCenter";
    /**
     * Static but assigned only in the private constructor, so it stays null until getInstance has
     * run once.
     */
    private static ExecutorPool pool;
    static {
        CPU_COUNT = Runtime.getRuntime().availableProcessors();
    }

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile ExecutorCenter instance = null;
    private ExecutorCenter() {
        // Logs the size passed to createPool, one more than the processor count, e.g. 9 on an
        // 8-core device.
        LogUtils.i(TAG, "CPU_COUNT = " + (CPU_COUNT + 1));
        pool = PoolFactory.createPool("self-executor", CPU_COUNT + 1);
    }

    public static ExecutorCenter getInstance() {
        if (null == instance) {
            synchronized (ExecutorCenter.class) {
                if (null == instance) {
                    instance = new ExecutorCenter();
                }
            }
        }
        return instance;
    }

    private static final int WARN_TIMEOUT_MS = 2000;
    private static final int SLOW_TIMEOUT_MS = 10000;

    // Runs the task and logs a warning when it took too long
    private static void runAndLog(PoolRunnable task) {
        // The task runs before the logging flag is checked, so a task with time logging disabled
        // still runs normally; if run throws, the exception propagates and nothing is logged.
        long startTime = System.currentTimeMillis();
        task.run();
        if (task.isTimeLogDisabled()) {
            return;
        }
        long useTime = System.currentTimeMillis() - startTime;
        // Two tiers: above 10000 ms the warning carries an [ExecutorCenter] prefix, from 2001 to
        // 10000 ms it is plain; e.g. 3500 ms logs the plain warning and 2000 ms logs nothing.
        if (useTime > SLOW_TIMEOUT_MS) {

            LogUtils.w(TAG, "[ExecutorCenter] 耗时：run = %s, useTime = %d", task.getName(), useTime);
        } else if (useTime > WARN_TIMEOUT_MS) {
            LogUtils.w(TAG, "耗时：run = %s, useTime = %d", task.getName(), useTime);
        }
    }


    public void execute(PoolRunnable runnable) {
        if (isNullTask(runnable)) {
            return;
        }
        pool.execute(wrapTask(runnable));
    }
    public void execute(Runnable runnable) {
        if (isNullTask(runnable)) {
            return;
        }
        pool.execute(runnable);
    }

    public void executeDelayed(PoolRunnable runnable, long delayMs) {
        if (isNullTask(runnable)) {
            return;
        }
        pool.executeDelayed(wrapTask(runnable), delayMs);
    }

    public void executeDelayed(Runnable runnable, long delayMs) {
        if (isNullTask(runnable)) {
            return;
        }
        pool.executeDelayed(runnable, delayMs);
    }

    /**
     * Returns the pool's Future for the wrapped task, or null for a null task, so callers must
     * check before using it.
     */
    public Future submitDelayed(PoolRunnable runnable, long delayMs) {
        if (isNullTask(runnable)) {
            return null;
        }
        return pool.submitDelayed(wrapTask(runnable), delayMs);
    }

    private boolean isNullTask(Runnable runnable) {
        if (runnable == null) {
            LogUtils.w(TAG, "runnable null!!!!");
            return true;
        }
        return false;
    }


    /**
     * The pool receives a plain lambda that calls runAndLog, which is how timing is added to every
     * PoolRunnable path.
     */
    private Runnable wrapTask(PoolRunnable runnable) {
        return () -> ExecutorCenter.runAndLog(runnable);
    }

    public ExecutorPool getPool(String name) {
        return pool;
    }
}
