/*
 * Wraps one ScheduledThreadPoolExecutor that immediate and delayed tasks share; the
 * package-private constructor means pools come only from PoolFactory.
 */
package com.tordevio.core.util.excutor.pool;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A named pool of worker threads that also runs delayed work.
 */
public class ExecutorPool {
    private final ScheduledThreadPoolExecutor executor;

    ExecutorPool(ScheduledThreadPoolExecutor executor) {
        this.executor = executor;
    }

    public void execute(Runnable runnable) {
        // On this executor execute is a zero-delay schedule, so an exception thrown by the
        // runnable stays in an unseen future instead of reaching the thread.
        executor.execute(runnable);
    }

    public void executeDelayed(Runnable runnable, long delayMs) {
        executor.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * The same schedule as executeDelayed, but the future is returned so a caller can cancel the
     * task before delayMs runs out.
     */
    public Future submitDelayed(Runnable runnable, long delayMs) {
        return executor.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }
}
