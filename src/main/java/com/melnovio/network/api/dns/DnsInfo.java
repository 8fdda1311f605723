/*
 * Holds host-name-to-address entries that DohDns fills from background lookups, saves as JSON
 * under KEY_DNS_INFO and reads back when it is built; each entry records its creation time so a
 * lookup can tell when to refresh it.
 */
package com.melnovio.network.api.dns;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.TimeUtils;

import model.Copyable;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DnsInfo implements Copyable {

    public static final String KEY_DNS_INFO = "SHARE_KEY_DNS_INFO";

    /**
     * Keyed by host name; concurrent because background refresh tasks write it while lookup reads
     * it.
     */
    public Map<String, DnsAddress> dohDnsMap = new ConcurrentHashMap<>();

    public static class DnsAddress {

        public List<InetAddress> addresses;
        public String hostName;
        public long updateTime;

        public DnsAddress(String hostName, List<InetAddress> addresses) {
            this.addresses = addresses;
            this.hostName = hostName;
            this.updateTime = TimeUtils.currentTimeMillis();
        }

        public boolean isExpired() {
            long interval = TimeUtils.currentTimeMillis() - updateTime;
            LogUtils.d("isExpired interval ==> " + interval);
            // 1800000 is 30 minutes if the clock counts milliseconds, so an entry stamped at 0
            // counts as expired from 1800001 on.
            return interval > 1800000;
        }

        @Override
        public String toString() {
            return "DnsAddress{" +
                    "updateTime=" + updateTime +
                    ", dnsAddress=" + addresses +
                    ", hostName='" + hostName + '\'' +
                    '}';
        }
    }

}
