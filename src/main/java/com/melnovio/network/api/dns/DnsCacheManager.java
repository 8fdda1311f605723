/*
 * Keeps each host's DoH-resolved addresses in one DnsInfo, which is loaded lazily from preferences
 * as JSON and written back after each update. An update stores a host's record, persists the whole
 * map, passes the addresses to LocalProxyManager and asks the DnsOptimizer to test them. The
 * optimizer gets this manager as its sorter, so it can reorder a host's cached list in place. Map
 * access holds this instance's monitor.
 */
package com.melnovio.network.api.dns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.proxy.LocalProxyManager;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PreferenceUtils;
import com.tordevio.core.util.TimeUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DnsCacheManager implements DnsCache {
    public static final DnsCacheManager shared = new DnsCacheManager();
    private final DnsOptimizer optimizer;
    private DnsInfo info;

    public DnsCacheManager() {
        optimizer = new DnsOptimizer();
        optimizer.setAddressSorter(this);
    }

    /**
     * This is a local freshness rule, separate from DnsAddress.isExpired. A record is stale when
     * it is missing, has no addresses, or is at least 10 seconds old; e.g. a record updated 4000
     * ms ago is kept, one updated 10000 ms ago is not.
     */
    private boolean isExpired(@Nullable DnsInfo.DnsAddress dnsAddress) {
        return dnsAddress == null || null == dnsAddress.addresses || dnsAddress.addresses.isEmpty() || (TimeUtils.now() - dnsAddress.updateTime) >= TimeUnit.SECONDS.toMillis(10);
    }

    @Override
    public synchronized void mergeAddresses(String hostName, Collection<InetAddress> newAddresses) {
        // A fresh record's addresses join the new ones in a HashSet, so duplicates collapse and
        // the stored order is the set's. A stale record is replaced instead: a 12-second-old entry
        // is dropped and only newAddresses remain.
        DnsInfo.DnsAddress cache = get(hostName);
        Set<InetAddress> addressSet = new HashSet<>(newAddresses);
        synchronized (this) {
            if (!isExpired(cache)) {
                addressSet.addAll(cache.addresses);
            }
        }
        updateCache(hostName, new DnsInfo.DnsAddress(hostName, new ArrayList<>(addressSet)));
    }

    @Override
    @NonNull
    public DnsInfo getDnsInfo() {
        // Double-checked lazy load: the unlocked read serves the common case, and the re-check
        // under the lock keeps two threads from both parsing preferences.
        DnsInfo dnsInfo = this.info;
        if (dnsInfo != null) {
            return dnsInfo;
        }
        synchronized (this) {
            if (null != this.info) {
                return this.info;
            } else {
                String json = PreferenceUtils.get(DnsInfo.KEY_DNS_INFO, "");
                this.info = JsonUtils.fromJson(json, DnsInfo.class);
                // A failed parse, or a record without a map, is replaced by empty instances, which
                // keeps the @NonNull contract and lets callers use dohDnsMap without null checks.
                if (null == this.info) {
                    this.info = new DnsInfo();
                }
                if (null == this.info.dohDnsMap) {
                    this.info.dohDnsMap = new HashMap<>();
                }
                return this.info;
            }
        }
    }

    @Override
    public void updateCache(String hostName, DnsInfo.DnsAddress dnsAddress) {
        DnsInfo dnsInfo = getDnsInfo();
        synchronized (this) {
            // Keyed by the record's own hostName; the hostName argument goes only to the
            // optimizer.
            dnsInfo.dohDnsMap.put(dnsAddress.hostName, dnsAddress);
        }
        LogUtils.i("updateHttpsDns = > " + dnsAddress);
        synchronized (this) {
            PreferenceUtils.put(DnsInfo.KEY_DNS_INFO, JsonUtils.toJson(dnsInfo));
        }
        LocalProxyManager.addIpAddresses(dnsAddress.addresses);
        optimizer.testAddresses(hostName, dnsAddress.addresses);
    }

    @Override
    public void sortAddresses(String hostName, Comparator<InetAddress> comparator) {
        DnsInfo.DnsAddress dnsAddress = get(hostName);
        if ((null == dnsAddress) || (null == dnsAddress.addresses)) return;
        synchronized (this) {
            if (dnsAddress.addresses.isEmpty()) {
                return;
            }
            // Sorts the cached list object itself, so lists already handed out by get or lookup
            // see the new order.
            Collections.sort(dnsAddress.addresses, comparator);
        }
    }

    @Nullable
    @Override
    public DnsInfo.DnsAddress get(String hostName) {
        synchronized (this) {
            Map<String, DnsInfo.DnsAddress> dohDnsMap = getDnsInfo().dohDnsMap;
            return dohDnsMap.get(hostName);
        }
    }

    @Override
    public void invalidate() {
        DnsInfo dnsInfo = getDnsInfo();
        synchronized (this) {
            Iterator<Map.Entry<String, DnsInfo.DnsAddress>> iterator = dnsInfo.dohDnsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, DnsInfo.DnsAddress> next = iterator.next();
                DnsInfo.DnsAddress dnsAddress = next.getValue();
                // clear expired
                if (dnsAddress.addresses == null || dnsAddress.isExpired() || dnsAddress.addresses.isEmpty()) {
                    iterator.remove();
                    continue;
                }
                optimizer.testAddresses(dnsAddress.hostName, dnsAddress.addresses);
                LocalProxyManager.addIpAddresses(dnsAddress.addresses);
            }
        }
    }

    @Override
    public void recordAddresses(String hostName, List<InetAddress> addresses) {
        // do test addresses
        optimizer.optimizeAddresses(hostName, addresses);
    }
}
