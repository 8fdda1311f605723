/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.melnovio.utils;

public class Placeholder {}
