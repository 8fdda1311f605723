/*
 * Resolves host names for OkHttp by combining the system resolver with a cache of DNS-over-HTTPS
 * answers. lookup serves a product host from its persisted DnsInfo entry, and starts a background
 * refresh when there is no entry or the stored one has expired. Other hosts use Dns.SYSTEM, and a
 * failed product-host lookup falls back to the stored entry. The refresh calls resolveHttps, which
 * sends an A query and, with includeIpv6 set, an AAAA query to the configured URL, then waits on a
 * latch and collects the decoded addresses or the errors. Results go into the shared DnsInfo and
 * are saved to preferences, while requestingHosts allows one refresh per host at a time.
 */
package com.melnovio.network.api.dns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.executor.ThreadHelper;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PreferenceUtils;
import com.tordevio.core.util.excutor.pool.NamedTask;
import com.melnovio.network.api.ApiUrls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.platform.Platform;
import okhttp3.internal.publicsuffix.PublicSuffixDatabase;

import okio.ByteString;

@Deprecated
public class DohDns implements Dns {

    /**
     * 65536 bytes; a response declaring a larger Content-Length is rejected in parseResponse.
     */
    public static final int MAX_RESPONSE_SIZE = 64 * 1024;
    public static final MediaType DNS_MESSAGE_TYPE = MediaType.get("application/dns-message");

    /**
     * The given client rebuilt with the bootstrap resolver, so the DoH server's own host is
     * resolved by that resolver rather than by this lookup.
     */
    private final OkHttpClient client;
    private final HttpUrl url;
    private final boolean includeIpv6;
    private final boolean usePost;
    private final boolean allowPrivateHosts;
    private final boolean allowPublicHosts;

    /**
     * Persisted host-to-address cache shared by lookup and the refresh tasks; saveDnsInfo writes
     * the whole object back after each change.
     */
    private DnsInfo dnsInfo;
    /**
     * Hosts with a DoH refresh in flight; copy-on-write because the background task removes
     * entries while lookups check them.
     */
    private List<String> requestingHosts;

    /**
     * Constructs a DNS lookup implementation.
     *
     * @param builder The builder to source configuration from.
     */
    DohDns(DohDnsBuilder builder) {
        // Client and url are required; a builder missing either fails here with a
        // NullPointerException.
        @Nullable OkHttpClient client = builder.client;
        if (client == null) {
            throw new NullPointerException("client not set");
        }
        @Nullable HttpUrl url = builder.url;
        if (url == null) {
            throw new NullPointerException("url not set");
        }

        this.url = url;
        this.includeIpv6 = builder.includeIpv6;
        this.usePost = builder.usePost;
        this.allowPrivateHosts = builder.allowPrivateHosts;
        this.allowPublicHosts = builder.allowPublicHosts;

        Dns bootstrapDns = createBootstrapDns(builder);
        this.client = client.newBuilder().dns(bootstrapDns).build();
        // Restores entries saved by saveDnsInfo; when fromJson gives null, the cache starts empty.
        dnsInfo = JsonUtils.fromJson(PreferenceUtils.get(DnsInfo.KEY_DNS_INFO, ""), DnsInfo.class);
        if (dnsInfo == null) {
            dnsInfo = new DnsInfo();
        }
        requestingHosts = new CopyOnWriteArrayList<>();
    }

    /**
     * With bootstrap addresses set, only the DoH server's host maps to them and other names go to
     * the builder's bootstrap resolver; without them, that resolver handles every name.
     */
    private static Dns createBootstrapDns(DohDnsBuilder builder) {
        @Nullable List<InetAddress> bootstrapAddresses = builder.bootstrapAddresses;
        if (bootstrapAddresses != null) {
            return new HostOverrideDns(builder.url.host(), bootstrapAddresses, builder.bootstrapDns);
        }
        return builder.bootstrapDns;
    }

    /**
     * Builds one DNS-over-HTTPS request for the given record type: POST sends the encoded message
     * as the body, while GET puts it base64url-encoded, with padding stripped, in the dns query
     * parameter.
     */
    private Request buildQuery(String host, int type) {
        Request.Builder requestBuilder =
                new Request.Builder().header("Accept", DNS_MESSAGE_TYPE.toString());

        ByteString query = DnsCodec.encodeQuery(host, type);

        if (usePost) {
            requestBuilder.url(this.url).post(RequestBody.create(DNS_MESSAGE_TYPE, query));
        } else {
            String encoded = query.base64Url().replace("=", "");
            HttpUrl requestUrl = this.url.newBuilder().addQueryParameter("dns", encoded).build();
            requestBuilder.url(requestUrl);
        }

        return requestBuilder.build();
    }

    private void enqueueQuery(
            String host,
            List<Call> enqueuedCalls,
            List<InetAddress> result,
            List<Exception> readExceptions,
            int type) {
        // Only creates the call; nothing is sent until awaitCalls enqueues every call in the list.
        Request request = buildQuery(host, type);
        enqueuedCalls.add(this.client.newCall(request));
    }

    private boolean isRequesting(String hostName) {
        if (requestingHosts.contains(hostName)) {
            LogUtils.d("has requesting hostName = " + hostName);
            return true;
        }
        return false;
    }

    /**
     * Starts every call asynchronously and blocks the calling thread until each one has counted
     * the latch down once, from either onFailure or onResponse.
     */
    private void awaitCalls(
            final String host,
            List<Call> enqueuedCalls,
            final List<InetAddress> result,
            final List<Exception> readExceptions) {
        // queue the calls and await responses with a latch
        final CountDownLatch latch = new CountDownLatch(enqueuedCalls.size());
        for (Call call : enqueuedCalls) {
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    synchronized (readExceptions) {
                        readExceptions.add(e);
                    }
                    latch.countDown();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // handleResponse catches exceptions from parsing itself, so the latch is still
                    // counted down after a bad reply.
                    handleResponse(response, host, result, readExceptions);
                    latch.countDown();
                }
            });
        }

        // wait for all responses from both questions to arrive
        try {
            latch.await();
        } catch (InterruptedException ie) {
            // An interrupt ends the wait early; the interruption is recorded like a query failure
            // and resolveHttps goes on with whatever has arrived.
            readExceptions.add(ie);
        }
    }

    @Nullable
    private Response getCachedResponse(Request request) {
        if (this.usePost || this.client.cache() == null) {
            return null;
        }
        try {
            Request cacheRequest = request.newBuilder()
                    .cacheControl(new CacheControl.Builder()
                            .onlyIfCached()
                            .build())
                    .build();
            Response response = this.client.newCall(cacheRequest).execute();
            if (response.code() != 504) {
                return response; // cache hit
            }
        } catch (IOException ioe) {
            // Failure to lookup a cache entry can be ignored.
        }

        return null;
    }

    private void handleResponse(Response response, String host,
                                List<InetAddress> addresses, List<Exception> errors) {
        try {
            List<InetAddress> addressList = parseResponse(host, response);
            synchronized (addresses) {
                addresses.addAll(addressList);
            }
        } catch (Exception e) {
            synchronized (errors) {
                errors.add(e);
            }
        }
    }

    private List<InetAddress> parseResponse(
            String host, Response response) throws Exception {
        // Logs a warning for a network reply not made over HTTP/2; cached replies are exempt, and
        // the reply is still parsed.
        if (response.cacheResponse() == null && response.protocol() != Protocol.HTTP_2) {
            Platform.get().log(Platform.WARN, "Incorrect protocol: " + response.protocol(), null);
        }
        try {
            if (!response.isSuccessful()) {
                throw new IOException("response: " + response.code() + " " + response.message());
            }

            ResponseBody body = response.body();
            // contentLength is -1 when the size is unknown, which passes this check.
            if (body.contentLength() > MAX_RESPONSE_SIZE) {
                throw new IOException(
                        "response size exceeds limit ("
                                + MAX_RESPONSE_SIZE
                                + " bytes): "
                                + body.contentLength()
                                + " bytes");
            }

            return DnsCodec.decodeAnswers(host, body.source().readByteString());
        } finally {
            response.close();
        }
    }

    /**
     * Replaces any earlier entry for the host, then stores the whole cache as JSON so a later
     * instance reloads it.
     */
    private void saveDnsInfo(DnsInfo.DnsAddress address) {
        dnsInfo.dohDnsMap.put(address.hostName, address);
        PreferenceUtils.put(DnsInfo.KEY_DNS_INFO, JsonUtils.toJson(dnsInfo));
    }

    /**
     * Declared to return a list so that resolveHttps can return its result, but it always throws:
     * a plain UnknownHostException when there are no errors, the first error itself when that is
     * an UnknownHostException, or otherwise a new one with the first error as its cause.
     */
    private List<InetAddress> throwLookupFailure(String host, List<Exception> readExceptions)
            throws UnknownHostException {
        UnknownHostException lookupFailure;
        if (readExceptions.size() == 0) {
            lookupFailure = new UnknownHostException(host);
        } else if (readExceptions.get(0) instanceof UnknownHostException) {
            throw (UnknownHostException) readExceptions.get(0);
        } else {
            lookupFailure = new UnknownHostException(host);
            lookupFailure.initCause(readExceptions.get(0));
            for (int i = 1; i < readExceptions.size(); i++) {
            }
        }
        throw lookupFailure;
    }

    /**
     * Synchronized so the check of requestingHosts and the add below happen together; a second
     * call for the same host while its refresh is running returns at once.
     */
    private synchronized void refreshHttpsDns(final String hostName) {
        if (isRequesting(hostName)) {
            return;
        }
        LogUtils.i("updateHttpsDns ==> hostName " + hostName);
        requestingHosts.add(hostName);
        ThreadHelper.execute(new NamedTask() {
            @NonNull
            @Override
            public String getTaskName() {
                return "HttpsDns";
            }

            @Override
            public void run() {
                try {
                    // Runs the blocking DoH queries on the executor thread; an empty result leaves
                    // the stored entry unchanged.
                    List<InetAddress> addresses = resolveHttps(hostName);
                    if (CollectionUtils.isNotEmpty(addresses)) {
                        DnsInfo.DnsAddress dnsAddress = new DnsInfo.DnsAddress(hostName, addresses);
                        LogUtils.i("updateHttpsDns = > " + dnsAddress);
                        saveDnsInfo(dnsAddress);
                    }
                } catch (UnknownHostException e) {
                    LogUtils.w("updateHttpsDns hostName = " + hostName + " | but UnknownHostException = " + e);
                }
                // Reached after success, an empty result or an UnknownHostException, so the next
                // expired lookup can start a new refresh.
                requestingHosts.remove(hostName);
            }
        });
    }

    /**
     * Like refreshHttpsDns, but resolves through Dns.SYSTEM and has no in-flight check, so
     * repeated calls each start a task.
     */
    private void refreshLocalDns(final String hostName) {
        LogUtils.i("updateLocalDns ==> hostName " + hostName);
        ThreadHelper.execute(new NamedTask() {
            @NonNull
            @Override
            public String getTaskName() {
                return "LocalDns";
            }

            @Override
            public void run() {
                try {
                    List<InetAddress> addresses = Dns.SYSTEM.lookup(hostName);
                    if (CollectionUtils.isNotEmpty(addresses)) {
                        DnsInfo.DnsAddress dnsAddress = new DnsInfo.DnsAddress(hostName, addresses);
                        saveDnsInfo(dnsAddress);
                    }
                } catch (UnknownHostException e) {
                    LogUtils.w("updateHttpsDns hostName = " + hostName + " | but UnknownHostException = " + e);
                }
            }
        });
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        LogUtils.d("lookup hostname = > " + hostname);
        // Product hosts try the DoH cache first; other hosts go straight to the system resolver.
        if (isDohHost(hostname)) {
            LogUtils.d("httpsLookup hostname = > " + hostname);
            DnsInfo.DnsAddress dohAddress = dnsInfo.dohDnsMap.get(hostname);
            if (dohAddress != null) {
                LogUtils.d("get dohAddress => " + dohAddress);
                // An entry with an empty address list is neither returned nor refreshed; the
                // lookup falls through to the system resolver.
                if (CollectionUtils.isNotEmpty(dohAddress.addresses)) {
                    // An expired entry is still returned; the refresh only replaces it for later
                    // lookups.
                    if (dohAddress.isExpired()) {
                        LogUtils.i("dohAddress isExpired refresh dohDns");
                        refreshHttpsDns(hostname);
                    }
                    LogUtils.d(" dohAddress => " + dohAddress.addresses);
                    return dohAddress.addresses;
                }
            } else {
                // No entry yet: start a refresh and answer from the system resolver this time.
                refreshHttpsDns(hostname);
            }
        }
        try {
            return Dns.SYSTEM.lookup(hostname);
        } catch (UnknownHostException localE) {
            // If the system resolver fails for a product host, any stored DoH addresses are used,
            // even expired ones.
            if (isDohHost(hostname)) {
                LogUtils.w("UnknownHostException ==> " + localE);
                DnsInfo.DnsAddress dohAddress = dnsInfo.dohDnsMap.get(hostname);
                if (dohAddress != null && CollectionUtils.isNotEmpty(dohAddress.addresses)) {
                    return dohAddress.addresses;
                }
            }
            // The new exception carries only the host name, not the system resolver's error.
            throw new UnknownHostException(hostname);
        }
    }

    public List<InetAddress> resolveHttps(String hostname)
            throws UnknownHostException {
        // Checks the host against the public-suffix policy first; when both kinds of host are
        // allowed, the check is skipped.
        if (!this.allowPrivateHosts || !this.allowPublicHosts) {
            boolean isPrivate = isPrivateHost(hostname);
            if (isPrivate && !this.allowPrivateHosts) {
                throw new UnknownHostException("private hosts not resolved");
            } else if (!isPrivate && !this.allowPublicHosts) {
                throw new UnknownHostException("public hosts not resolved");
            }
        }
        LogUtils.i("lookUpHttps =>  " + hostname);
        List<Call> enqueuedCalls = new ArrayList<>(2);
        List<Exception> readExceptions = new ArrayList<>(2);
        // Filled from callback threads under its own lock, and read only after awaitCalls returns.
        List<InetAddress> result = new ArrayList<>(5);

        // record type A
        enqueueQuery(hostname, enqueuedCalls, result, readExceptions, DnsCodec.TYPE_A);

        if (this.includeIpv6) {
            // record type AAAA
            enqueueQuery(hostname, enqueuedCalls, result, readExceptions, DnsCodec.TYPE_AAAA);
        }

        awaitCalls(hostname, enqueuedCalls, result, readExceptions);
        // Any address from either query is enough; errors from the other query are then ignored.
        if (!result.isEmpty()) {
            return result;
        }
        return throwLookupFailure(hostname, readExceptions);
    }

    private boolean isDohHost(String hostname) {
        // Substring match against the first product URL only.
        return ApiUrls.productUrls[0].contains(hostname);
    }

    // Hosts without a known public suffix count as private.
    static boolean isPrivateHost(String hostname) {
        return PublicSuffixDatabase.get().getEffectiveTldPlusOne(hostname) == null;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public boolean getIncludeIpv6() {
        return includeIpv6;
    }

    public boolean getUsePost() {
        return usePost;
    }

    public boolean getAllowPrivateHosts() {
        return allowPrivateHosts;
    }

    public boolean getAllowPublicHosts() {
        return allowPublicHosts;
    }

    public HttpUrl getUrl() {
        return url;
    }

    /**
     * Defaults: IPv6 queries on, GET requests, Dns.SYSTEM as bootstrap, private hosts refused and
     * public hosts resolved; client and url must be set before build.
     */
    public static final class DohDnsBuilder {

        @Nullable
        OkHttpClient client = null;
        @Nullable
        HttpUrl url = null;
        boolean includeIpv6 = true;
        boolean usePost = false;
        Dns bootstrapDns = Dns.SYSTEM;
        @Nullable
        List<InetAddress> bootstrapAddresses = null;
        boolean allowPrivateHosts = false;
        boolean allowPublicHosts = true;

        /**
         * @param bootstrapAddresses Bootstrap IP addresses to use to resolve {@link #url(HttpUrl)}.
         * @return this builder.
         */
        public DohDnsBuilder bootstrapAddresses(@Nullable List<InetAddress> bootstrapAddresses) {
            this.bootstrapAddresses = bootstrapAddresses;
            return this;
        }

        /**
         * Arrays.asList wraps the array without copying, so later writes to that array show up in
         * the bootstrap list.
         */
        public DohDnsBuilder bootstrapAddresses(InetAddress... addresses) {
            return bootstrapAddresses(Arrays.asList(addresses));
        }

        public DohDns build() {
            return new DohDns(this);
        }

        /**
         * @param client HTTP client to make DNS queries using.
         * @return this builder.
         */
        public DohDnsBuilder client(OkHttpClient client) {
            this.client = client;
            return this;
        }

        /**
         * @param includeIPv6 {@code true} if IPv6 addresses should be requested.
         * @return this builder.
         */
        public DohDnsBuilder includeIpv6(boolean includeIPv6) {
            this.includeIpv6 = includeIPv6;
            return this;
        }

        /**
         * @param usePost {@code true} if POST requests should be used instead of GET.
         * @return this builder.
         */
        public DohDnsBuilder usePost(boolean usePost) {
            this.usePost = usePost;
            return this;
        }

        /**
         * @param allowPrivateHosts {@code true} if hosts without a known public suffix should be
         *                          resolved.
         * @return this builder.
         */
        public DohDnsBuilder allowPrivateHosts(boolean allowPrivateHosts) {
            this.allowPrivateHosts = allowPrivateHosts;
            return this;
        }

        /**
         * @param allowPublicHosts {@code true} if hosts with a known public suffix should be
         *                         resolved.
         * @return this builder.
         */
        public DohDnsBuilder allowPublicHosts(boolean allowPublicHosts) {
            this.allowPublicHosts = allowPublicHosts;
            return this;
        }

        /**
         * The bootstrap DNS resolves the host of {@code url} when no bootstrap addresses are set,
         * and any other host otherwise.
         *
         * @param dns The bootstrap dns service to use.
         * @return this builder.
         */
        public DohDnsBuilder bootstrapDns(Dns dns) {
            this.bootstrapDns = dns;
            return this;
        }

        /**
         * @param url The url to use for resolving.
         * @return this builder.
         */
        public DohDnsBuilder url(HttpUrl url) {
            this.url = url;
            return this;
        }
    }
}
