/*
 * Declares one contract for host handling, grouped by signature: success and failure callbacks for
 * app hosts, URL hosts and DNS addresses, each carrying an ApiEndpoint; DNS record storage and
 * lookup; host-set and address-list queries; test triggers and their completion with a TestReason;
 * and an enable flag with switching state. It exposes a ConnectionState and works with okhttp
 * HttpUrl values for URL hosts. No behaviour is fixed here beyond the signatures and null
 * annotations.
 */
package com.melnovio.network.api.host;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.network.api.ApiEndpoint;
import com.melnovio.network.api.dns.DnsInfo;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;

/**
 * Host state, address lists and DNS records behind one contract. Only the annotations fix null
 * handling: toHostPort, getAllHostNames and getLineHosts never return null, while lookups and the
 * other host-set getters may.
 */
public interface HostService {
    void onDnsAddressSuccess(String host, InetAddress address, ApiEndpoint endpoint);

    boolean isHostWorking(String host);

    void clearCache();

    void reloadHosts();

    boolean hasTrustedPrefix(String host);

    @Nullable
    DnsInfo.DnsAddress lookupDnsInfo(String host);

    @Nullable
    Set<String> getRecommendedHosts();

    void onAppHostSuccess(String host, ApiEndpoint endpoint);

    void mergeAddresses(String host, Collection<InetAddress> addresses);

    void onUrlHostFailure(String host, ApiEndpoint endpoint, boolean fromManual);

    long getLastSwitchTime();

    long getLastTestTime();

    @NonNull
    Set<String> getAllHostNames();

    @NonNull
    String toHostPort(@NonNull String host);

    void testOnAppBack();

    void onUrlHostSuccess(String host, ApiEndpoint endpoint, boolean primary);

    void testSlowAddresses(String host, List<InetAddress> addresses);

    /**
     * addBackupHosts and initBackupHosts both accept a null array.
     */
    void addBackupHosts(@Nullable String... hosts);

    Set<String> getHostNames();

    @NonNull
    Set<String> getLineHosts();

    void onAppHostFailure(String host, ApiEndpoint endpoint);

    @Nullable
    DnsInfo.DnsAddress get(String host);

    void putDnsInfo(String host, DnsInfo.DnsAddress dns);

    /**
     * Unlike putDnsInfo, which takes one DnsAddress for one host, this takes a whole map of string
     * arrays, and the map itself may be null.
     */
    void putDnsRecords(@Nullable Map<String, String[]> records);

    void invalidate();

    String getCurrentHost();

    boolean isEnabled();

    void testOnConnect();

    void setEnabled(boolean enable);

    boolean hasHost(String host);

    void onTestFinished(TestReason reason, @Nullable Throwable failure);

    void initBackupHosts(@Nullable String... hosts);

    ConnectionState getConnectionState();

    void sortIpAddresses(String host, Comparator<InetAddress> comparator);

    boolean isTesting();

    boolean canSwitch();

    @Nullable
    Set<String> getWorkingUrlHosts();

    void setUrlHost(HttpUrl url, boolean fromMetadata, ApiEndpoint endpoint);

    void addAppHost(String host);

    void flushHosts();

    void refreshUrlHost(HttpUrl url, boolean fromSync, ApiEndpoint endpoint);

    void onDnsAddressFailure(String host, InetAddress address, ApiEndpoint endpoint);
}
