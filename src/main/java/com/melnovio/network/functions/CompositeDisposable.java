/*
 * Groups cancellable items and cancels them together once. The disposed flag and the item list are
 * guarded by this object's lock; cancel flips the flag and drains the list in one locked step, so
 * an add racing with cancel either lands in the list or is cancelled at once.
 */
package com.melnovio.network.functions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the work tied to one connection. cancel() cancels every item added; an item added after
 * that is cancelled at once.
 */
public class CompositeDisposable implements Cancellable {
    private final List<Cancellable> items = new ArrayList<>();
    /**
     * volatile so isDisposed reads the latest value without taking the lock.
     */
    private volatile boolean disposed;

    public void add(Cancellable item) {
        synchronized (this) {
            if (!disposed) {
                items.add(item);
                return;
            }
        }
        // Runs outside the lock, so the item's own cancel cannot block other threads on this
        // object.
        item.cancel();
    }

    @Override
    public void cancel() {
        List<Cancellable> copy;
        synchronized (this) {
            // A second call does nothing, so items are cancelled at most once.
            if (disposed) return;
            disposed = true;
            copy = new ArrayList<>(items);
            items.clear();
        }
        // Items are cancelled from a copy after releasing the lock, so an item that calls back
        // into add does not reenter the lock or change the list mid-loop.
        for (Cancellable item : copy) {
            item.cancel();
        }
    }

    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public boolean isCancelled() {
        return disposed;
    }
}
