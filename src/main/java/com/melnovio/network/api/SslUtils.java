/*
 * Gives a TLS socket factory from a fresh SSLContext with the platform's default key managers,
 * trust managers and randomness.
 */
package com.melnovio.network.api;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's default TLS socket factory, wrapped by TlsSocketFactory on old systems.
 */
public class SslUtils {
    public static SSLSocketFactory getSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null arguments select the installed defaults for each of the three.
            context.init(null, null, null);
            return context.getSocketFactory();
        } catch (Exception e) {
            // Failures surface as an unchecked exception, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
