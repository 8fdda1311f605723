/*
 * Empty final class; it declares no constants or members.
 */
package com.melnovio.core.utils;

public final class AppConstants {
}
