/*
 * Declares a final class with no members, so it cannot be subclassed.
 */
package com.melnovio.network.available.entity;

public final class AvailableUtils {
}
