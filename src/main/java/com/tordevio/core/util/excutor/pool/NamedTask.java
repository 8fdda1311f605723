/*
 * Lets a subclass supply its pool-visible name through the abstract getTaskName instead of
 * overriding getName.
 */
package com.tordevio.core.util.excutor.pool;

import androidx.annotation.NonNull;

/**
 * A pool task that gives its own name.
 */
public abstract class NamedTask implements PoolRunnable {
    @NonNull
    public abstract String getTaskName();

    @Override
    public String getName() {
        return getTaskName();
    }
}
