/*
 * Converts a response of type F into a value of type T, possibly throwing.
 */
package com.melnovio.network.functions;

/**
 * Turns a response text into a value.
 */
public interface StringConverter<F, T> {
    T convert(F from) throws Exception;
}
