/*
 * A handler of one value whose exceptions the caller catches and routes.
 */
package com.melnovio.network.functions;

/**
 * A value handler that may throw; callers catch and route the exception.
 */
public interface ResultConsumer<T> {
    void accept(T t) throws Exception;
}
