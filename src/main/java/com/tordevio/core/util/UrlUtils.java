/*
 * Tells literal addresses from host names by their text alone; no DNS lookup is made.
 */
package com.tordevio.core.util;

import android.util.Patterns;

public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * True for a literal IPv4 address, or an IPv6 one (which holds a colon and no letters past
     * a-f).
     */
    public static boolean isIpAddress(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        if (Patterns.IP_ADDRESS.matcher(host).matches()) {
            return true;
        }
        // A shape test only: "::1" and "[::1]" pass, the optional brackets allowing the URL host
        // form, and the dot allows the IPv4-mapped IPv6 form.
        return host.contains(":") && host.matches("\\[?[0-9a-fA-F:.]+]?");
    }
}
