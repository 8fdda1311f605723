/*
 * The only way to obtain an ExecutorPool; each call makes a new executor with its own thread
 * counter.
 */
package com.tordevio.core.util.excutor.pool;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class PoolFactory {
    private PoolFactory() {
    }

    /**
     * A pool of size threads named name-N; they are daemons, so they don't keep the process alive.
     */
    public static ExecutorPool createPool(String name, int size) {
        // One counter per pool, so threads of a pool named io read io-1, io-2; it only grows, so a
        // replaced thread gets the next number.
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        // A ScheduledThreadPoolExecutor keeps exactly size core threads and queues the rest, so
        // size bounds how many tasks run at once.
        return new ExecutorPool(new ScheduledThreadPoolExecutor(size, factory));
    }
}
