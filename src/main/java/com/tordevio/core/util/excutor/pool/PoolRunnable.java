/*
 * By default a task is named by its full class name and its run time is logged; a task overrides
 * either method to change that.
 */
package com.tordevio.core.util.excutor.pool;

/**
 * A task for the pool. Its name shows in the slow-task log, which a task may turn off.
 */
public interface PoolRunnable extends Runnable {
    default String getName() {
        return getClass().getName();
    }

    default boolean isTimeLogDisabled() {
        return false;
    }
}
