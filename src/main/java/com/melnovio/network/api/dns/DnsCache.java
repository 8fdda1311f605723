/*
 * Declares a per-host DNS record store. Addresses are merged into or replace a host's record, read
 * back by host name, reordered with a comparator, pruned when stale, and passed on for
 * optimisation.
 */
package com.melnovio.network.api.dns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public interface DnsCache {
    /**
     * Combines the given addresses with the host's current record and stores the result as that
     * host's record.
     */
    void mergeAddresses(String hostName, Collection<InetAddress> newAddresses);

    /**
     * @return 获取dns解析信息，非空
     */
    @NonNull
    DnsInfo getDnsInfo();

    void updateCache(String hostName, DnsInfo.DnsAddress dnsAddress);

    /**
     * 更新dohDns记录的ip排序
     */
    void sortAddresses(String hostName, Comparator<InetAddress> comparator);

    /**
     * 获取应该请求的dohDns地址，可能为null
     */
    @Nullable
    DnsInfo.DnsAddress get(String hostName);

    /**
     * 无效化已过期的dohDns记录
     */
    void invalidate();

    /**
     * 优化记录的dns记录
     *
     * @param hostName  host
     * @param addresses dns结果
     */
    void recordAddresses(String hostName, List<InetAddress> addresses);
}
