/*
 * Builds the app's main OkHttp client once per process and gives it to OkGo. buildClient first
 * runs loadCertificates, which reads CA certificates from an asset named in SDK metadata and fills
 * the static tlsSocketFactory and trustManager. It then adds logging, common-parameter and auth
 * interceptors, the DoH resolver from DnsManager, TLS specs, pool and timeouts, and applies the
 * static TLS state through configureBuilder. The public static helpers let other builders reuse
 * the same connection specs and trust setup, but the SSL part only takes effect after
 * loadCertificates has succeeded. Once the client exists, the constructor refreshes the resolver
 * and preloads hosts on a background thread.
 */
package com.melnovio.network.api;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.executor.ThreadHelper;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.CloseUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpMethod;
import com.melnovio.network.NetworkSdk;
import com.melnovio.network.ReportService;
import com.melnovio.network.UserSession2;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CipherSuite;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.OpenOkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

public class NetworkClient {
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile NetworkClient INSTANCE = null;
    OkHttpClient client;

    private List<Cookie> cookies = new ArrayList<>();
    final String cookieKey = "key_tik_cookies";
    private Context context;
    /**
     * Both static fields are set only by a successful loadCertificates and are shared with the
     * static builder helpers.
     */
    private static volatile SSLSocketFactory tlsSocketFactory;
    private static volatile X509TrustManager trustManager;


    /**
     * Forces a direct connection that ignores any system proxy and applies the shared specs. The
     * custom SSL factory is set only when both static fields exist, otherwise the platform default
     * stays. Returns the same builder for chaining.
     */
    public static OkHttpClient.Builder configureBuilder(OkHttpClient.Builder builder) {
        builder.proxy(Proxy.NO_PROXY);
        builder.connectionSpecs(buildConnectionSpecs());
        if (tlsSocketFactory != null && trustManager != null) {
            builder.sslSocketFactory(tlsSocketFactory, trustManager);
        }
        return builder;
    }

    public static void applySslFactory(OkHttpClient.Builder builder) {
        if (tlsSocketFactory != null && trustManager != null) {
            builder.sslSocketFactory(tlsSocketFactory, trustManager);
        }
    }

    private NetworkClient(Application application) {
        this.context = application;
        // Order matters: initClient must run first so OkGo receives a non-null client, and
        // buildClient calls createDns, so refreshDns afterwards acts on a resolver rather than a
        // null field.
        initClient();
        initOkGo(application);
        DnsManager.getInstance().refreshDns();
        ThreadHelper.execute(HostPreloader::preload);
    }

    /**
     * The application argument is used only by the first call that creates the instance; later
     * calls ignore it.
     */
    public static NetworkClient getInstance(Application application) {
        if (INSTANCE == null) {
            synchronized (NetworkClient.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NetworkClient(application);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Returns a new single-spec list each call, limited to TLS 1.0 to 1.2 and the listed suites; a
     * server accepting none of these fails the handshake.
     */
    private static List<ConnectionSpec> buildConnectionSpecs() {
        return Collections.singletonList(new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                .supportsTlsExtensions(true)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                .cipherSuites(
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA
                )
                .build());
    }

    private void initOkGo(Application application) {
        OkGo.getInstance()
                .setOkHttpClient(this.client)
                .setRetryCount(1)
                .init(application);
    }

    private OkHttpClient buildClient() {
        loadCertificates();
        RequestRewriteInterceptor requestInterceptor = new RequestRewriteInterceptor();
        MyHttpLoggingInterceptor consoleInterceptor =
                new MyHttpLoggingInterceptor(s -> logHttp(s))
                        .setLevel(MyHttpLoggingInterceptor.Level.BODY);
        // Requests to the log endpoint on every product host and on the test host are not printed
        // by the logging interceptor.
        for (String host : ApiUrls.productUrls) {
            consoleInterceptor.ignoreUrl(host + ApiPaths.apiV2Base + ApiPaths.logPath);
        }
        consoleInterceptor.ignoreUrl(ApiUrls.testUrl + ApiPaths.apiV2Base + ApiPaths.logPath);
        // Application interceptors run in the order added, so the logger is outermost and receives
        // each request before the rewrite and auth interceptors change it. The pool keeps up to 5
        // idle connections for 2 minutes, and each timeout is 10 seconds.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .addInterceptor(consoleInterceptor)
                .addInterceptor(requestInterceptor)
                .addInterceptor(new AuthInterceptor())
                .dns(DnsManager.getInstance().createDns())
                .connectionSpecs(buildConnectionSpecs())
                .connectionPool(new ConnectionPool(5, 2, TimeUnit.MINUTES))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS);
        // Sets the same connection specs again and, when certificates loaded, the pinned trust
        // setup; it also switches proxying off.
        configureBuilder(clientBuilder);
        // The final client comes from OpenOkHttpClient, built from this builder and the primary
        // URL, with ApiUrls.urlHosts passed to addSecureHosts.
        return OpenOkHttpClient
                .build(clientBuilder, ApiUrls.primaryUrl)
                .addSecureHosts(ApiUrls.urlHosts);
    }

    private void loadCertificates() {
        // Loading CAs from an InputStream
        CertificateFactory cf = null;
        String certName = NetworkSdk.getMetaString(ReportService.CA_CERT_META);
        // This check sits outside the try, so a missing metadata entry propagates out of the
        // constructor instead of being logged.
        if (TextUtils.isEmpty(certName)) {
            throw new RuntimeException("setup cert for " + NetworkSdk.class);
        }
        InputStream cert = null;
        try {
            cert = context.getAssets().open(certName);
            cf = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls creates an empty keystore that holds only the certificates added
            // below.
            keyStore.load(null, null);
            Collection<? extends Certificate> certificates = cf.generateCertificates(cert);
            int index = 0;
            for (final Certificate certificate : certificates) {
                // Aliases are the position in the file, so a bundle of three certificates is
                // stored as "0", "1" and "2".
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificate);
            }
            LogUtils.i("ca size = " + certificates.size());
            // Create a TrustManager that trusts the CAs in our keyStore.
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            // Create an SSLContext that uses our TrustManager
            TrustManager[] trustManagers = tmf.getTrustManagers();
            // Exactly one X509TrustManager is required; anything else throws, and the catch below
            // turns that into a log entry.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            tlsSocketFactory = sslContext.getSocketFactory();
            if (!AppUtils.supportsModernTls()) {
                LogUtils.i("set TLSSocketFactory");
                // On devices without modern TLS the socket factory is wrapped so every socket
                // enables TLSv1, TLSv1.1 and TLSv1.2.
                tlsSocketFactory = new TlsSocketFactory(tlsSocketFactory);
            }
            trustManager = (X509TrustManager) trustManagers[0];
            LogUtils.i("trustManagers size " + trustManagers.length);
        } catch (Exception e) {
            // Any failure is only logged; the static fields keep their earlier values (null on the
            // first run), so configureBuilder leaves OkHttp's default trust in place.
            LogUtils.e("CertificateException => " + e);
        } finally {
            if (cert != null) {
                // Closed in finally so the asset stream is released on both success and failure.
                CloseUtils.closeQuietly(cert);
            }
        }
    }

    public static void applyConnectionSpecs(OkHttpClient.Builder builder) {
        builder.connectionSpecs(buildConnectionSpecs());
    }

    private void initClient() {
        client = buildClient();
    }

    /**
     * Reads the token from UserSession2 on every request, so a new login takes effect without
     * rebuilding the client.
     */
    private static class AuthInterceptor implements Interceptor {

        @NonNull
        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request original = chain.request();
            // header() replaces any existing value, so this interceptor, which runs last, sets the
            // Authorization that is actually sent.
            Request request = original.newBuilder()
                    .header("Authorization", UserSession2.getInstance().getToken())
                    .build();
            return chain.proceed(request);
        }
    }

    /**
     * Adds the CommonParams values to each request and keeps its method and body as they were.
     */
    class RequestRewriteInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl url = request.url();
            // Rebuilt with the request's own scheme and host, so newUrl starts equal to the
            // original URL.
            HttpUrl newUrl = url.newBuilder()
                    .scheme(request.url().scheme())
                    .host(request.url().host())
                    .build();

            Request.Builder builder = request.newBuilder();
            // POST requests carry the common params as headers, others in the URL
            if (HttpMethod.POST.toString().equals(request.method())) {
                // header() replaces an existing header of the same name instead of adding a
                // duplicate.
                for (Map.Entry<String, String> entry : CommonParams.getParams().entrySet()) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            } else {
                // For GET and any other non-POST method, CommonParams.appendTo returns the URL
                // with the common parameters added.
                newUrl = CommonParams.appendTo(newUrl);
            }

            // The method and body are copied unchanged; only headers and the URL differ from the
            // incoming request.
            return chain.proceed(builder.method(request.method(), request.body())
                    .header("Authorization", UserSession2.getInstance().getToken())
                    .url(newUrl).build());
        }
    }

    private static void logHttp(String s) {
        LogUtils.iFormat("Http", s, true);
    }
}
