/*
 * Both ad switch checks are fixed to return false on every call.
 */
package com.melnovio.common.ad.api;

public class AdSwitches {

    public static boolean isAdDisabled() {
        return false;
    }

    public static boolean isAdBlocked() {
        return false;
    }
}
