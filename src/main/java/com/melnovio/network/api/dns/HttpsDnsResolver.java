/*
 * Implements OkHttp's Dns so that chosen hosts are answered from the DoH cache in DnsCacheManager,
 * with the system resolver as the live path and as backup. A lookup returns cached addresses when
 * present. When the record is missing or expired, the lookup schedules a background refresh, and
 * hostStates keeps a second refresh for the same host from starting. A refresh builds a
 * LookupSession with one task per provider and query type, merges each result into the shared
 * cache, and reports back once all tasks have answered.
 */
package com.melnovio.network.api.dns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.executor.ThreadHelper;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.tordevio.core.util.excutor.pool.NamedRunnable;
import com.melnovio.network.NetworkListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.internal.Util;
import okhttp3.internal.publicsuffix.PublicSuffixDatabase;

public class HttpsDnsResolver implements Dns {
    private static final int STATE_PENDING = 0;
    private static final int STATE_REQUESTING = 1;
    private final List<DohProvider> providers = new ArrayList<>();
    private final OkHttpClient client;
    private final Dns systemDns;
    private final boolean useCache;
    private final boolean ipv6Enabled;
    private final boolean resolveAll;
    private final boolean allowPrivate;
    private final boolean allowPublic;
    private final Set<String> dohHosts;
    /**
     * Maps a host name to its refresh state, where no entry means idle. A host moves from idle to
     * PENDING when queued, to REQUESTING when the worker starts, and back to idle when the session
     * finishes or resolveHttps throws.
     */
    private final Map<String, Integer> hostStates = new HashMap<>();
    private final Object lock = new Object();

    /**
     * Checks and marks the state under lock on the caller's thread, so a burst of lookups for one
     * host queues a single refresh.
     */
    private void scheduleRefresh(String hostName) {
        synchronized (lock) {
            Integer state = hostStates.get(hostName);
            if (null != state && state == STATE_PENDING) {
                LogUtils.d("has pending hostName = " + hostName);
                return;
            }
            if (null != state && state == STATE_REQUESTING) {
                LogUtils.d("has requesting hostName = " + hostName);
                return;
            }
            hostStates.put(hostName, STATE_PENDING);
            LogUtils.i("updateHttpsDns ==> hostName " + hostName);
        }
        ThreadHelper.execute(new NamedRunnable() {
            @Override
            public void run() {
                // The lock is held for the whole resolveHttps call, which builds and starts the
                // tasks. Refreshes for different hosts therefore pass through here one at a time,
                // and scheduleRefresh callers wait meanwhile.
                synchronized (lock) {
                    hostStates.put(hostName, STATE_REQUESTING);
                    try {
                        resolveHttps(hostName);
                    } catch (Throwable e) {
                        NetworkListener.ListenerHolder.getListener().onConnectionChanged(true);
                        LogUtils.w("updateHttpsDns hostName = " + hostName + " | but UnknownHostException = " + e);
                        hostStates.remove(hostName);
                    }
                }
            }

            @Override
            @NonNull
            public String getName() {
                return "HttpsDns";
            }
        });
    }

    private void onLookupFinished(String hostName, LookupSession session) {
        synchronized (lock) {
            hostStates.remove(hostName);
        }
        // Failure is reported only if every task failed. With IPv6 on and a fallback URL there are
        // 4 tasks, so 4 errors are reported, while 3 errors and one success are not.
        if (!session.errors.isEmpty() && session.errors.size() == session.tasks.size()) {
            NetworkListener.ListenerHolder.getListener().onConnectionChanged(true);
            LogUtils.w("updateHttpsDns hostName = " + hostName + " | but UnknownHostException = " + buildFailure(session.errors, hostName));
        }
    }

    /**
     * A leading UnknownHostException is returned as is and the remaining errors are dropped.
     * Otherwise the first error becomes the cause and the rest are attached as suppressed.
     */
    private static UnknownHostException buildFailure(List<Throwable> errors, String host) {
        Throwable e = errors.get(0);
        if (e instanceof UnknownHostException) {
            return (UnknownHostException) e;
        } else {
            UnknownHostException exception = new UnknownHostException(host);
            exception.initCause(e);
            for (int i = 1; i < errors.size(); i++) {
                Throwable error = errors.get(i);
                Util.addSuppressedIfPossible(exception, error);
            }
            return exception;
        }
    }

    public void refreshAll() {
        // Covers only hosts added explicitly, so with useAllHosts and no added host nothing is
        // refreshed. Each host's failure is caught so the loop continues.
        if (dohHosts.isEmpty()) {
            return;
        }
        for (String host : dohHosts) {
            try {
                scheduleRefresh(host);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void resolveHttps(String hostName) throws Throwable {
        // Classification is skipped when both kinds are allowed. With the defaults (private off,
        // public on), a host with no registrable domain, such as localhost, is refused.
        if (!allowPrivate || !allowPublic) {
            boolean privateHost = isPrivateHost(hostName);
            if (privateHost && !allowPrivate) {
                throw new UnknownHostException("private hosts not resolved");
            }
            if (!privateHost && !allowPublic) {
                throw new UnknownHostException("public hosts not resolved");
            }
        }
        LogUtils.i("lookUpHttps =>  " + hostName);
        LookupSession session = new LookupSession(DnsCacheManager.shared, (it) -> onLookupFinished(hostName, it));
        // 查询类型：1 = A，28 = AAAA
        int[] queryTypes = ipv6Enabled ? new int[]{DnsCodec.TYPE_A, DnsCodec.TYPE_AAAA} : new int[]{DnsCodec.TYPE_A};
        // The task count is query types times providers; e.g. A and AAAA with primary and fallback
        // give 4. Each listener joins the pending list before runTasks, so an early result cannot
        // empty that list and end the session while tasks remain unstarted.
        for (int queryType : queryTypes) {
            for (DohProvider provider : providers) {
                DohProvider.ResultListener listener = session.createListener(hostName);
                session.addTask(provider.newTask(client, hostName, queryType, useCache, listener));
            }
        }
        session.runTasks();
    }

    @Override
    @NonNull
    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
        LogUtils.d("lookup hostname = > " + hostname);
        // Cached addresses are used even when expired: the refresh runs in the background and the
        // stale list is returned now. A miss or an empty list falls through to the system
        // resolver.
        if (isDohHost(hostname)) {
            LogUtils.d("httpsLookup hostname = > " + hostname);
            DnsInfo.DnsAddress dohAddress = DnsCacheManager.shared.get(hostname);
            //dohDns可能为null
            if (null == dohAddress) {
                scheduleRefresh(hostname);
            } else {
                LogUtils.d("get dohAddress => " + dohAddress);
                // with cache
                if (dohAddress.isExpired() || CollectionUtils.isEmpty(dohAddress.addresses)) {
                    LogUtils.i("dohAddress isExpired refresh dohDns");
                    // expired，refresh it
                    scheduleRefresh(hostname);
                }
                if (CollectionUtils.isNotEmpty(dohAddress.addresses)) {
                    LogUtils.d(" dohAddress => " + dohAddress.addresses);
                    // Returns the cached list object itself, which sortAddresses may later reorder
                    // in place.
                    return dohAddress.addresses;
                }
            }
        }
        try {
            // System answers for any host are handed to the optimizer through recordAddresses.
            List<InetAddress> inetAddress = systemDns.lookup(hostname);
            DnsCacheManager.shared.recordAddresses(hostname, inetAddress);
            return inetAddress;
        } catch (UnknownHostException e) {
            if (isDohHost(hostname)) {
                NetworkListener.ListenerHolder.getListener().onConnectionChanged(false);
                LogUtils.w("UnknownHostException ==> " + e);
                // Read again because a refresh queued above may have filled the cache since the
                // first read.
                DnsInfo.DnsAddress dohAddress = DnsCacheManager.shared.get(hostname);
                if (null != dohAddress && CollectionUtils.isNotEmpty(dohAddress.addresses)) {
                    return dohAddress.addresses;
                }
            }
            // Builds a new exception carrying only the host name; the system resolver's exception
            // is not attached.
            throw new UnknownHostException(hostname);
        }
    }

    /**
     * Throws NullPointerException without a client or a primary URL. The primary provider is
     * always first, followed by the optional fallback.
     */
    private HttpsDnsResolver(@NonNull Builder builder) {
        Objects.requireNonNull(builder.client);
        Objects.requireNonNull(builder.primaryUrl);
        this.systemDns = builder.systemDns == null ? Dns.SYSTEM : builder.systemDns;
        this.dohHosts = builder.hosts;
        this.resolveAll = builder.allHosts;
        this.providers.add(new DohProviderImpl(builder.primaryUrl));
        if (builder.fallbackUrl != null) {
            this.providers.add(new DohProviderImpl(builder.fallbackUrl));
        }
        this.ipv6Enabled = builder.ipv6Enabled;
        this.useCache = builder.useCache;
        this.allowPrivate = builder.allowPrivate;
        this.allowPublic = builder.allowPublic;
        Dns dns;
        // With bootstrap IPs, the client that sends DoH queries resolves through a HostOverrideDns
        // built from the primary URL's host, those IPs and the system resolver. Without them it
        // uses the system resolver.
        if (null == builder.bootstrapIps) {
            dns = systemDns;
        } else {
            dns = new HostOverrideDns(builder.primaryUrl.host(), builder.bootstrapIps, systemDns);
        }
        this.client = builder.client.newBuilder().dns(dns).build();
        //每次创建实例都会无效化已过期的dns记录
        DnsCacheManager.shared.invalidate();
    }

    /**
     * resolveAll is true by default and after useAllHosts, and it makes every host a DoH host.
     */
    private boolean isDohHost(String host) {
        return resolveAll || dohHosts.contains(host);
    }

    /**
     * Uses OkHttp's public suffix list: example.com has a registrable domain and is public, while
     * localhost or a bare suffix such as com has none and counts as private.
     */
    private static boolean isPrivateHost(String host) {
        return PublicSuffixDatabase.get().getEffectiveTldPlusOne(host) == null;
    }

    public static final class Builder {
        @Nullable
        private OkHttpClient client = null;
        @Nullable
        private HttpUrl primaryUrl = null;
        @Nullable
        private HttpUrl fallbackUrl = null;
        private boolean ipv6Enabled = true;
        private boolean useCache = false;
        private boolean allowPrivate = false;
        private boolean allowPublic = true;
        private Dns systemDns = Dns.SYSTEM;
        @Nullable
        private List<InetAddress> bootstrapIps = null;

        /**
         * The resolver keeps this same set object, so hosts added to the builder after build also
         * count.
         */
        private final Set<String> hosts = new HashSet<>();
        private boolean allHosts = true;


        /**
         * The first explicit host switches off all-hosts mode. useAllHosts switches it back on
         * while keeping the set for refreshAll.
         */
        public Builder addHost(String host) {
            if (allHosts) {
                allHosts = false;
            }
            hosts.add(host);
            return this;
        }

        /**
         * @param hosts url，取其host存入集合
         */
        public Builder addHosts(String... hosts) {
            for (String host : hosts) {
                // Each argument must be a full http or https URL, or HttpUrl.get throws
                // IllegalArgumentException; only the URL's host is kept.
                addHost(HttpUrl.get(host).host());
            }
            return this;
        }

        /**
         * fallback 地址比如 google.com
         */
        public Builder setFallbackUrl(HttpUrl httpUrl) {
            this.fallbackUrl = httpUrl;
            return this;
        }

        public Builder setBootstrapIps(@Nullable List<InetAddress> bootstrapIps) {
            this.bootstrapIps = bootstrapIps;
            return this;
        }

        public Builder setBootstrapAddresses(InetAddress... bootstrapIps) {
            return setBootstrapIps(Arrays.asList(bootstrapIps));
        }

        public HttpsDnsResolver build() {
            return new HttpsDnsResolver(this);
        }

        /**
         * 设置实际发送dohdns解析请求的client实例
         */
        public Builder setClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public Builder setIpv6Enabled(boolean ipV6Enabled) {
            this.ipv6Enabled = ipV6Enabled;
            return this;
        }

        /**
         * 是否使用缓存
         */
        public Builder setUseCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        public Builder useAllHosts() {
            allHosts = true;
            return this;
        }

        public Builder setAllowPrivate(boolean allowPrivate) {
            this.allowPrivate = allowPrivate;
            return this;
        }

        public Builder setAllowPublic(boolean allowPublic) {
            this.allowPublic = allowPublic;
            return this;
        }

        public Builder setPrimaryUrl(HttpUrl url) {
            this.primaryUrl = url;
            return this;
        }

        public Builder setSystemDns(Dns systemDns) {
            this.systemDns = systemDns;
            return this;
        }
    }

    private static class LookupSession {
        private final List<DohProvider.Task> tasks = new ArrayList<>();
        private final List<DohProvider.ResultListener> pending = new ArrayList<>();
        private final List<Throwable> errors = new ArrayList<>();
        /**
         * Mirrors whether pending is non-empty; onResult acts on its own copy taken under the
         * lock.
         */
        private volatile boolean hasPending = false;
        private final Callback<LookupSession> onComplete;
        private final DnsCache cache;

        public LookupSession(DnsCache cache, Callback<LookupSession> onComplete) {
            this.cache = cache;
            this.onComplete = onComplete;
        }

        /**
         * Removal, cache merge and error recording happen under the session monitor, so concurrent
         * callbacks count correctly. onComplete runs outside that monitor, after the last pending
         * listener has reported.
         */
        private void onResult(DohProvider.ResultListener listener, String hostName, List<InetAddress> result, Throwable e) {
            boolean stillPending;
            synchronized (this) {
                pending.remove(listener);
                if (null != result) {
                    cache.mergeAddresses(hostName, result);
                }
                if (null != e) {
                    errors.add(e);
                }
                hasPending = !pending.isEmpty();
                stillPending = hasPending;
            }
            if (!stillPending) {
                if (onComplete != null) {
                    onComplete.accept(this);
                }
            }
        }

        public DohProvider.ResultListener addPending(DohProvider.ResultListener listener) {
            synchronized (this) {
                this.pending.add(listener);
                this.hasPending = true;
                return listener;
            }
        }

        public void runTasks() {
            for (DohProvider.Task task : tasks) {
                task.execute();
            }
        }

        private void onSuccess(DohProvider.ResultListener listener, String hostName, List<InetAddress> addresses) {
            onResult(listener, hostName, addresses, null);
        }

        private void onFailure(DohProvider.ResultListener listener, Throwable e) {
            onResult(listener, null, null, e);
        }

        public void addTask(DohProvider.Task task) {
            this.tasks.add(task);
        }

        /**
         * Each listener is its own instance, so removing it from pending identifies exactly the
         * task that answered.
         */
        public DohProvider.ResultListener createListener(String hostName) {
            return addPending(new DohProvider.ResultListener() {
                @Override
                public void onSuccess(@NonNull List<InetAddress> addresses) {
                    LookupSession.this.onSuccess(this, hostName, addresses);
                }

                @Override
                public void onFailure(@NonNull Throwable e) {
                    LookupSession.this.onFailure(this, e);
                }
            });
        }
    }

    private interface Callback<T> {
        void accept(T t);
    }
}
