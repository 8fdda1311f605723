/*
 * Takes its name from the enclosing class, so an anonymous or inner task declared in class Foo
 * reports Foo; a top-level subclass reports its own simple name.
 */
package com.tordevio.core.util.excutor.pool;

/**
 * A pool task named after the class that creates it.
 */
public abstract class NamedRunnable implements PoolRunnable {
    private final String name;

    protected NamedRunnable() {
        Class<?> outer = getClass().getEnclosingClass();
        name = outer != null ? outer.getSimpleName() : getClass().getSimpleName();
    }

    @Override
    public String getName() {
        return name;
    }
}
