/*
 * Measures how fast each resolved address of a whitelisted host answers and passes the results to
 * a DnsCache for reordering. optimizeAddresses picks the addresses with no measurement, or with
 * one above three seconds, and hands them to testAddresses. That method sends one asynchronous
 * request per address, each pinned to that address through SingleAddressDns. A successful reply
 * stores the elapsed milliseconds in latencyMap, asks the cache given to setAddressSorter to sort
 * the host's addresses fastest first, and calls ApiUrls.setBestUrl. pendingTimes keeps an address
 * from being probed twice within ten seconds.
 */
package com.melnovio.network.api.dns;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melnovio.network.api.ApiUrls;
import com.melnovio.network.api.NetworkClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DnsOptimizer {
    /**
     * Base client built once; each probe derives a per-address copy with newBuilder, which shares
     * its connection pool and dispatcher.
     */
    private final OkHttpClient client;
    /**
     * Last measured round trip per address in milliseconds; a plain HashMap, so every access to it
     * happens under the instance lock.
     */
    private final Map<InetAddress, Integer> latencyMap = new HashMap<>();
    /**
     * Start time of the probe still in flight for each address; the entry is removed when its call
     * succeeds or fails.
     */
    private final Map<InetAddress, Long> pendingTimes = new ConcurrentHashMap<>();

    private DnsCache addressSorter;

    public DnsOptimizer() {
        // Keeps at most three idle connections for one minute and gives up connecting, reading or
        // writing after five seconds.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(3, 1, TimeUnit.MINUTES))
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS);
        NetworkClient.applyConnectionSpecs(builder);
        NetworkClient.applySslFactory(builder);
        client = builder.build();
    }

    private void filterUntested(String host, List<InetAddress> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return;
        }
        if (!isWhitelisted(host)) {
            return;
        }
        List<InetAddress> untestedIpList = new ArrayList<>(addresses.size());
        Integer latency;
        // An address measured at 3000 ms or less is skipped; one at 4000 ms, or one never
        // measured, is probed again.
        long repeatedCountingLatency = TimeUnit.SECONDS.toMillis(3);
        for (InetAddress inetAddress : addresses) {
            synchronized (this) { latency = this.latencyMap.get(inetAddress); }
            if (latency == null || latency > repeatedCountingLatency) {
                untestedIpList.add(inetAddress);
            }
        }
        if (!untestedIpList.isEmpty()) {
            testAddresses(host, untestedIpList);
        }
    }

    private void probeAddresses(String host, List<InetAddress> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return;
        }
        if (!isWhitelisted(host)) {
            return;
        }
        String url = ApiUrls.getIpUrlFor(host);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Long pendingTime;
        long now;
        long pendingMax = TimeUnit.SECONDS.toMillis(10);
        for (final InetAddress address : addresses) {
            pendingTime = pendingTimes.get(address);
            now = System.currentTimeMillis();
            if (pendingTime != null) {
                // Example: an address queued at t=0 ms is skipped until t=10000 ms unless its call
                // finishes first and clears the entry.
                if (now - pendingTime < pendingMax) {
                    continue;
                }
            }
            pendingTimes.put(address, now);
            final long start = now;

            Request request = new Request.Builder()
                    .url(url)
                    .build();
            // The per-call Dns returns only this address, so the request connects to it whatever
            // the URL's host would resolve to elsewhere.
            client.newBuilder()
                    .dns(new SingleAddressDns(address))
                    .build()
                    .newCall(request)
                    .enqueue(new Callback() {
                            @Override
                            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                pendingTimes.remove(address);
                                // isSuccessful below reads only the status code, so the body can
                                // be released first.
                                response.close();
                                if (response.isSuccessful()) {
                                    long latency = System.currentTimeMillis() - start;
                                    // Replies slower than three minutes are dropped without
                                    // recording a latency.
                                    if (latency < TimeUnit.MINUTES.toMillis(3)) {
                                        synchronized (DnsOptimizer.this) {
                                            latencyMap.put(address, (int) latency);
                                        }
                                        sortAddresses(host);
                                        ApiUrls.setBestUrl(host);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                pendingTimes.remove(address);
                            }
                        });
        }
    }

    private boolean isWhitelisted(String host) {
        for (String url : ApiUrls.productUrls) {
            if (url.contains(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unmeasured addresses count as Integer.MAX_VALUE and so sort last; for example, 120 ms
     * against 300 ms gives -180, which places the first address ahead.
     */
    private int compareLatency(InetAddress addr1, InetAddress addr2) {
        Integer lat1 = latencyMap.get(addr1);
        if (lat1 == null) {
            lat1 = Integer.MAX_VALUE;
        }
        Integer lat2 = latencyMap.get(addr2);
        if (lat2 == null) {
            lat2 = Integer.MAX_VALUE;
        }
        return lat1 - lat2;
    }

    /**
     * Does nothing until setAddressSorter has supplied a cache; the lock keeps latencyMap stable
     * while the comparator reads it.
     */
    private void sortAddresses(String host) {
        if (addressSorter == null) {
            return;
        }
        synchronized (this) {
            final DnsOptimizer optimizer = DnsOptimizer.this;
            addressSorter.sortAddresses(host, (addr1, addr2) -> optimizer.compareLatency(addr1, addr2));
        }
    }

    /**
     * Throwables from filtering and probing are printed and swallowed, so this method never throws
     * to its caller.
     */
    public void optimizeAddresses(String host, List<InetAddress> addresses) {
        try {
            filterUntested(host, addresses);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Probes every given address not already in flight, skipping the three-second filter; errors
     * are printed, not thrown.
     */
    public void testAddresses(String host, List<InetAddress> addresses) {
        try {
            probeAddresses(host, addresses);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setAddressSorter(DnsCache cache) {
        addressSorter = cache;
    }

    /**
     * Dns that answers every lookup with the one address it was built with, whatever the host
     * name.
     */
    private static class SingleAddressDns implements Dns {
        private final List<InetAddress> addresses;

        private SingleAddressDns(InetAddress address) {
            addresses = Collections.singletonList(address);
        }

        @NonNull
        @Override
        public List<InetAddress> lookup(@NonNull String host) throws UnknownHostException {
            return addresses;
        }
    }
}
