package com.melnovio.network.available.socket;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * 基于 SSL Socket 的客户端实现。
 * <p>使用程序 raw 资源中 BKS 格式的证书库作为信任库来校验服务器证书，
 * 证书库通过 {@link #setKeyStore(int, String)} 设置。</p>
 *
 */
public class SslSocketClient extends BaseSocketClient {

    private static final String TLS_PROTOCOL = "TLS";
    private static final String TRUST_MANAGER_ALGORITHM = "X509";
    private static final String KEY_STORE_TYPE = "BKS";

    private int certificateResId;
    private String password;

    @Override
    protected void openSocket(Context context) throws Exception {
        SSLContext sslContext = SSLContext.getInstance(TLS_PROTOCOL);
        TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(TRUST_MANAGER_ALGORITHM);
        KeyStore ks = KeyStore.getInstance(KEY_STORE_TYPE);
        InputStream certStream = context.getResources().openRawResource(certificateResId);
        // setKeyStore must be called before connect; with a null password this throws, and the
        // error reaches onError.
        ks.load(certStream, password.toCharArray());
        tmf.init(ks);
        // Passing null key managers means no client certificate is sent. Server certificates are
        // checked only against the BKS store loaded above.
        sslContext.init(null, tmf.getTrustManagers(), null);
        // This factory call connects immediately, without a connect timeout.
        socket = sslContext.getSocketFactory().createSocket(host, port);
        socket.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
        // connectTimeout becomes the read timeout here. It bounds the handshake and every read in
        // readLoop, so with 3000 ms, 3 seconds without data raises an error that releases the
        // socket.
        socket.setSoTimeout(connectTimeout);
        ((SSLSocket) socket).startHandshake();
    }

    /**
     * 设置客户端的证书文件。
     *
     * @param certificateResId 证书库的 raw 资源 id。
     * @param password         证书的访问密码
     */
    public void setKeyStore(int certificateResId, String password) {
        this.certificateResId = certificateResId;
        this.password = password;
    }

    /**
     * 构建一个使用 SSL 通道的 Socket 客户端。指定要连接的主机地址和端口号。
     *
     * @param host        远程服务器 ip 或域名。
     * @param port        连接的端口号。
     * @param readTimeOut 读超时时间。
     */
    public SslSocketClient(String host, int port, int readTimeOut) {
        super(host, port, readTimeOut);
    }

    /**
     * 构建一个使用 SSL 通道的 Socket 客户端。指定要连接的主机地址、端口号和 Socket 监听器对象，
     * 监听器可以事后使用 setListener() 方法进行设置。
     *
     * @param host        远程服务器 ip 或域名。
     * @param port        连接的端口号。
     * @param readTimeOut 读超时时间。
     * @param listener    Socket 读写事件监听器。
     */
    public SslSocketClient(String host, int port,
                           int readTimeOut, SocketListener listener) {

        super(host, port, readTimeOut, listener);
    }
}
