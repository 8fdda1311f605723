/*
 * Keeps one shared resolver setup: the constructor builds a small OkHttp client with body-level
 * logging and an on-disk cache, and createDns uses that client to build an HttpsDnsResolver from
 * resource-configured DoH URLs and bootstrap addresses. createDns stores the resolver in dns, and
 * that field must be set before lookup or resolveHostLog run, because both call through it.
 * refreshDns does nothing until then. updateIpInfo stores the IpInfo and then starts a background
 * lookup of the current API host. That lookup writes a readable result line into hostLog, which
 * getResolveLog returns.
 */
package com.melnovio.network.api;

import android.content.Context;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.CollectionUtils;
import com.melnovio.network.api.dns.HttpsDnsResolver;
import com.melnovio.network.base.R;
import com.melnovio.network.entity.app.IpInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.executor.ThreadHelper;
import okhttp3.Cache;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class DnsManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile DnsManager instance;
    /**
     * Null until createDns runs, so lookup would throw NullPointerException before that; each
     * createDns call replaces it.
     */
    Dns dns;
    private final String hostDnsKey = "KEY_HOST_DNS";
    private IpInfo ipInfo;
    /**
     * Built once in the constructor and passed to every resolver built by createDns, so DoH
     * requests share its logging and cache.
     */
    OkHttpClient client;
    /**
     * Null until the first resolveHostLog run; each run starts a new builder, so only the latest
     * result is kept.
     */
    private StringBuilder hostLog;

    public void refreshDns() {
        // Copied to a local so the type check and the cast see the same resolver even if createDns
        // replaces the field meanwhile.
        Dns dns = this.dns;
        if (dns instanceof HttpsDnsResolver) {
            ((HttpsDnsResolver) dns).refreshAll();
        }
    }

    private DnsManager() {
        MyHttpLoggingInterceptor console = new MyHttpLoggingInterceptor(s -> logDns(s)).setLevel(MyHttpLoggingInterceptor.Level.BODY);
        // The cache lives in cacheDir/Dns and is capped at 10 * 1024 * 1024 = 10,485,760 bytes.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(console).cache(new Cache(
                new File(FobApp.getAppContext().getCacheDir(), "Dns"),
                10 * 1024 * 1024));

        //AppUtils.supportsModernTls() 为false才生效
        if (!AppUtils.supportsModernTls()) {
            // Only on devices where supportsModernTls is false: sockets are wrapped so TLSv1 to
            // TLSv1.2 get enabled, and only the listed suites are allowed.
            LogUtils.i("set 19 ssl");
            builder.sslSocketFactory(new TlsSocketFactory(SslUtils.getSocketFactory()));
            builder.connectionSpecs(Collections.singletonList(new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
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
                            CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA)
                    .build()));
        }
        client = builder.build();
    }

    public static DnsManager getInstance() {
        if (instance == null) {
            synchronized (DnsManager.class) {
                if (instance == null) {
                    instance = new DnsManager();
                }
            }
        }
        return instance;
    }

    private void resolveHostLog() {
        this.hostLog = new StringBuilder();
        try {
            String host = ApiUrls.getCurrentUrl().replace("https://", "");
            hostLog.append(host);
            hostLog.append(" / result: ");
            LogUtils.i("get host = > " + host + " dns");
            // Goes through the singleton, which is this same object, so a null dns here throws
            // NullPointerException rather than UnknownHostException.
            List<InetAddress> lookup = getInstance().lookup(host);
            if (CollectionUtils.isNotEmpty(lookup)) {
                for (InetAddress address : lookup) {
                    if (address != null) {
                        hostLog.append(address.getHostAddress());
                        hostLog.append(", ");
                    }
                }
            } else {
                // A null or empty result is recorded as "empty" so the log never ends right after
                // "result: ".
                hostLog.append("empty");
            }
        } catch (UnknownHostException e) {
            LogUtils.w("UnknownHostException e => " + e);
            // The exception text is appended in place of addresses, so getResolveLog shows why the
            // lookup failed.
            hostLog.append(e);
        }
    }

    public Dns createDns() {
        // The DoH servers and their bootstrap addresses come from the settings.
        Context context = FobApp.getAppContext();
        List<InetAddress> bootstrapIps = new ArrayList<>();
        // Each entry is parsed separately; one that fails is logged and skipped, and the rest are
        // still used.
        for (String ip : context.getResources().getStringArray(R.array.doh_bootstrap_ips)) {
            try {
                bootstrapIps.add(InetAddress.getByName(ip));
            } catch (UnknownHostException e) {
                LogUtils.w("dnsOverHttps error => " + e);
            }
        }
        HttpsDnsResolver.Builder builder = new HttpsDnsResolver.Builder()
                .setPrimaryUrl(HttpUrl.get(context.getString(R.string.doh_url)))
                .setFallbackUrl(HttpUrl.get(context.getString(R.string.doh_fallback_url)))
                .addHosts(ApiUrls.productUrls)
                .setClient(client)
                .setIpv6Enabled(false);
        // If no entry parsed, setBootstrapIps is not called at all, leaving the builder's own
        // setting in place.
        if (!bootstrapIps.isEmpty()) {
            builder.setBootstrapIps(bootstrapIps);
        }
        // Stored before returning so that lookup and refreshDns act on the same resolver that the
        // caller installs.
        this.dns = builder.build();
        return this.dns;
    }

    public String getResolveLog() {
        if (hostLog == null) {
            return null;
        }
        return hostLog.toString();
    }

    public void updateIpInfo(IpInfo ip) {
        this.ipInfo = ip;
        refreshHostAsync();
    }

    private static void logDns(String str) {
        LogUtils.dFormat("Dns", str, true);
    }

    public IpInfo getIpInfo() {
        // Never returns null; when nothing was set, a new empty IpInfo is returned each call and
        // is not stored.
        return ipInfo == null ? new IpInfo() : ipInfo;
    }

    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        return this.dns.lookup(hostname);
    }

    public void refreshHostAsync() {
        // Runs on ThreadHelper's executor, so callers return before the lookup finishes and
        // getResolveLog may still show the previous result.
        ThreadHelper.execute(this::resolveHostLog);
    }

    public void setIpInfo(IpInfo ipInfo) {
        this.ipInfo = ipInfo;
    }
}
