/*
 * Declares an empty public class with no fields or methods.
 */
package com.melnovio.core;

public class Placeholder {
}
