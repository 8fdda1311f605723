/*
 * DohDns uses this as its bootstrap resolver, so the DoH server's host gets the configured
 * addresses without any DNS query.
 */
package com.melnovio.network.api.dns;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/** Dns implementation which resolves one host to fixed addresses and delegates all others. */
final class HostOverrideDns implements Dns {
    private final String hostName;
    private final List<InetAddress> addresses;
    private final Dns fallback;

    HostOverrideDns(String hostName, List<InetAddress> addresses, Dns fallback) {
        this.hostName = hostName;
        this.addresses = addresses;
        this.fallback = fallback;
    }

    @NonNull @Override
    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
        // The comparison is exact and case-sensitive; the stored list itself is returned, not a
        // copy.
        if (!this.hostName.equals(hostname)) {
            return fallback.lookup(hostname);
        }
        return this.addresses;
    }
}
