/*
 * SSLSocketFactory decorator that enables TLSv1, TLSv1.1 and TLSv1.2 on every socket it creates.
 * Each createSocket overload asks the wrapped factory for a socket and passes it through
 * applyProtocols before returning it. Cipher suite queries go straight to the wrapped factory.
 * DnsManager and NetworkClient install it only when AppUtils.supportsModernTls is false.
 */
package com.melnovio.network.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Static, so every instance enables the same list; it is filled once in the static
     * initializer.
     */
    private static String[] protocols;
    private static final X509TrustManager trustAllManager;
    /**
     * The factory that creates and configures the sockets; this class only changes their enabled
     * protocols afterwards.
     */
    private SSLSocketFactory delegate;

    public TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Sockets that are not SSLSocket are returned unchanged. setEnabledProtocols throws
     * IllegalArgumentException if the socket does not support one of the listed protocols.
     */
    private static void applyProtocols(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(protocols);
        }
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over an already connected socket; autoClose decides whether
        // closing the TLS socket also closes the one underneath.
        Socket createSocket = this.delegate.createSocket(socket, host, port, autoClose);
        applyProtocols(createSocket);
        return createSocket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket createSocket = this.delegate.createSocket(host, port);
        applyProtocols(createSocket);
        return createSocket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket createSocket = this.delegate.createSocket(host, port, localAddress, localPort);
        applyProtocols(createSocket);
        return createSocket;
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int port) throws IOException {
        Socket createSocket = this.delegate.createSocket(inetAddress, port);
        applyProtocols(createSocket);
        return createSocket;
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket createSocket = this.delegate.createSocket(inetAddress, port, localAddress, localPort);
        applyProtocols(createSocket);
        return createSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket returned here is not yet connected, so the protocols are set before its
        // handshake can begin.
        Socket createSocket = this.delegate.createSocket();
        applyProtocols(createSocket);
        return createSocket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    static {
        // TLSv1.1 and TLSv1.2 are listed along with TLSv1 so wrapped sockets can negotiate
        // versions beyond what they enable by default.
        protocols = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
        trustAllManager = new X509TrustManager() {
            @Override // javax.net.ssl.X509TrustManager
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override // javax.net.ssl.X509TrustManager
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override // javax.net.ssl.X509TrustManager
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }
}
