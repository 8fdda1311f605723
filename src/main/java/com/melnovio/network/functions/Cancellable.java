/*
 * A unit of work that can be stopped and asked whether it was.
 */
package com.melnovio.network.functions;

public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
