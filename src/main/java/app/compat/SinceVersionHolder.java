/*
 * Holds an empty static method marked with Kotlin's SinceKotlin annotation at version 1.6.
 */
package app.compat;

import kotlin.SinceKotlin;

public final class SinceVersionHolder {
    @SinceKotlin(version = "1.6")
    public static void initialize() {}
}
