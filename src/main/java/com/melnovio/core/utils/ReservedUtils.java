/*
 * Empty class with no fields or methods.
 */
package com.melnovio.core.utils;

public class ReservedUtils {
}
