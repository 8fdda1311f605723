/*
 * Tracks which API hosts currently work and keeps DNS records, as the singleton HostService.
 * Success and failure callbacks mark or unmark hosts in two working sets: bare hosts in ipHosts
 * and host:port strings in urlHosts. They also stamp the time of the last switch and pass each
 * result on to a HostManager probe. Test rounds run through a lazily created TestPlan, which
 * reports back through onTestFinished. DNS records are persisted in preferences through a lazily
 * loaded DnsInfo, while putDnsRecords fills a separate in-memory cache that lookupDnsInfo reads.
 * Locks are taken separately on this, ipHosts, urlHosts and dohDnsCache.
 */
package com.melnovio.network.api.host;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tordevio.core.FobApp;
import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PreferenceUtils;
import com.tordevio.core.util.TimeUtils;
import com.melnovio.network.LineManager;
import com.melnovio.network.api.ApiEndpoint;
import com.melnovio.network.api.ApiUrls;
import com.melnovio.network.api.dns.DnsInfo;
import com.melnovio.network.base.R;
import com.melnovio.network.entity.line.LineInfo;
import com.melnovio.network.functions.ResponseObservers;

import app.executor.ThreadHelper;
import app.proxy.LocalProxyManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpUtils;

public class DnsHostManager implements HostService {
    public static final HostService INSTANCE = new DnsHostManager();
    /**
     * Created on first use by getConnectionState; volatile so the double-checked creation
     * publishes a fully set-up plan.
     */
    private volatile TestPlan testPlan = null;
    /**
     * In-memory only: filled by putDnsRecords and read by lookupDnsInfo, apart from the persisted
     * dnsInfo.dohDnsMap.
     */
    private final Map<String, DnsInfo.DnsAddress> dohDnsCache = new HashMap<>();
    /**
     * Backup host:port entries added so far; its emptiness decides whether initBackupHosts still
     * acts. getAllHostNames returns this set itself, not a copy.
     */
    private final Set<String> testedHosts = new HashSet<>();
    /**
     * A concurrent set, so hasTrustedPrefix can iterate it without a lock.
     */
    private final Set<String> trustedPrefixes = ConcurrentHashMap.newKeySet();
    /**
     * ipHosts holds bare hosts and urlHosts holds host:port strings. Each is guarded by its own
     * monitor, and getters hand out copies.
     */
    private final Set<String> ipHosts = new HashSet<>(), urlHosts = new HashSet<>();
    private final HostManager hostProbe = new HostManager();
    /**
     * lastHost and lastUrlHost, with their times, open a one-second window that shouldTest and
     * isEnabled check.
     */
    private volatile String lastHost = null;
    private volatile long lastHostTime = 0;
    private volatile String lastUrlHost = null;
    private volatile long lastUrlHostTime = 0;
    private volatile String lastProbeHost = null;
    private volatile InetAddress lastAddress = null;
    /**
     * Time of the last speed test that refreshUrlHost started, used to space those tests at least
     * 3 seconds apart.
     */
    private volatile long lastCheckTime = 0;

    /**
     * Adds at most n elements that are new to list; elements already in list don't count. For
     * example, list {a}, src {a, b, c} and n = 1 add one of b or c, whichever the iterator reaches
     * first.
     */
    private static <T> void fillSet(final Set<T> list, final Set<T> src, int n) {
        for (Iterator<T> iterator = src.iterator(); iterator.hasNext(); ) {
            if (n <= 0) {
                break;
            }
            T s = iterator.next();
            if (list.add(s)) {
                n--;
            }
        }
    }

    /**
     * @return Null if the empty set passed, or return a element.
     */
    @Nullable
    private static <T> T firstOf(final Set<T> set) {
        // A null set also gives null. For a non-empty set, the result is whatever the iterator
        // yields first, which for a HashSet has no fixed order.
        if (set == null) {
            return null;
        }
        for (Iterator<T> iterator = set.iterator(); iterator.hasNext(); ) {
            return iterator.next();
        }
        return null;
    }

    /**
     * DnsInfo
     **/
    @Nullable
    private DnsInfo dnsInfo;

    @NonNull
    private DnsInfo loadDnsInfo() {
        if (dnsInfo != null) {
            return dnsInfo;
        }
        synchronized (this) {
            if (dnsInfo != null) {
                return dnsInfo;
            }
            String json = PreferenceUtils.getString(DnsInfo.KEY_DNS_INFO, "");
            dnsInfo = JsonUtils.fromJson(json, DnsInfo.class);
            if (dnsInfo == null) {
                dnsInfo = new DnsInfo();
            }
            if (dnsInfo.dohDnsMap == null) {
                dnsInfo.dohDnsMap = new HashMap<>();
            }
        }
        return dnsInfo;
    }

    private boolean isExpired(@Nullable DnsInfo.DnsAddress address) {
        // Expired when there are no addresses or the entry is 10 s old or more. For example,
        // updateTime = now - 10000 is expired, while now - 9999 is not.
        return address == null || address.addresses == null || address.addresses.isEmpty()
                || TimeUtils.now() - address.updateTime >= TimeUnit.SECONDS.toMillis(10);
    }


    private static boolean isTransientFailure(ApiEndpoint ae) {
        // A blocked endpoint never counts as transient. Otherwise any error type except 1 does,
        // and only transient failures remove a host from the working sets.
        if (ae.isBlocked()) {
            return false;
        }
        int detectFailure = OkHttpUtils.detectErrorType(null, ae.getError());
        return detectFailure != 1;
    }

    /**
     * Whether a host test should run: no open round, and the current url does not use a host
     * that was switched to within the last second.
     */
    private boolean shouldTest() {
        // When canSwitch is true, no test is started.
        if (canSwitch()) {
            return false;
        }
        String currentUrlStr = ApiUrls.getCurrentUrl();
        if (TextUtils.isEmpty(currentUrlStr)) {
            return true;
        }

        synchronized (this) {
            long now = System.currentTimeMillis();
            // contains is a substring match. For example, if lastHost was marked 400 ms ago and
            // the current URL contains it, no test runs; after 1000 ms the window is closed.
            if (now - lastHostTime < 1_000 && !TextUtils.isEmpty(this.lastHost)) {
                if (currentUrlStr.contains(this.lastHost)) {
                    return false;
                }
            }
            if (now - lastUrlHostTime < 1_000 && !TextUtils.isEmpty(this.lastUrlHost)) {
                if (currentUrlStr.contains(this.lastUrlHost)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void applyLines(List<LineInfo> lines) throws Exception {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        // Only the hosts that addLineHosts returns are retested; a null or empty list does
        // nothing.
        Set<String> hosts = this.hostProbe.addLineHosts(lines, false);
        if (!hosts.isEmpty()) {
            getConnectionState().testUrlsForRetry(hosts);
        }
    }

    private void unmarkUrlHost(String host, ApiEndpoint ae) {
        // The error is kept for onTestFinished whenever the current URL uses this host, before the
        // transient check, so a permanent failure is recorded too.
        boolean keepOnConnect = ApiUrls.getCurrentUrl().contains(host);
        if (keepOnConnect) {
            lastError = ae.getError();
        }
        if (!isTransientFailure(ae)) {
            return;
        }
        synchronized (this.urlHosts) {
            // Clearing lastUrlHost as well stops shouldTest and isEnabled from acting on a host
            // that just failed.
            this.urlHosts.remove(host);
        }
        synchronized (this) {
            if (TextUtils.equals(host, this.lastUrlHost)) {
                this.lastUrlHost = null;
            }
        }
    }

    private void markUrlHost(String host) {
        synchronized (this.urlHosts) {
            this.urlHosts.add(host);
        }
        synchronized (this) {
            this.lastUrlHost = host;
            // The timestamp opens the one-second window that shouldTest and isEnabled check.
            this.lastUrlHostTime = System.currentTimeMillis();
        }
    }

    /**
     * Works like unmarkUrlHost, but for ipHosts and lastHost.
     */
    private void unmarkIpHost(String ip, ApiEndpoint ae) {
        boolean keepOnConnect = ApiUrls.getCurrentUrl().contains(ip);
        if (keepOnConnect) {
            lastError = ae.getError();
        }
        if (!isTransientFailure(ae)) {
            return;
        }
        synchronized (this.ipHosts) {
            this.ipHosts.remove(ip);
        }
        synchronized (this) {
            if (TextUtils.equals(ip, this.lastHost)) {
                this.lastHost = null;
            }
        }
    }

    private void markIpHost(String ip) {
        synchronized (this.ipHosts) {
            this.ipHosts.add(ip);
        }
        synchronized (this) {
            this.lastHost = ip;
            this.lastHostTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onDnsAddressSuccess(String ip, InetAddress address, ApiEndpoint ae) {
        // The address is recorded and the host is marked working, making it lastHost, before the
        // probe is updated.
        this.lastAddress = address;
        this.lastProbeHost = ip;
        markIpHost(ip);
        this.hostProbe.refreshIpHost(ip, address, ae);
    }

    @Override
    public boolean isHostWorking(String url) {
        // Unparsable URLs count as not working. ipHosts is keyed by the bare host, urlHosts by
        // host:port.
        final HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return false;
        }
        synchronized (this.ipHosts) {
            if (this.ipHosts.contains(httpUrl.host())) {
                return true;
            }
        }
        final String host = hostPort(httpUrl);
        synchronized (this.urlHosts) {
            return this.urlHosts.contains(host);
        }
    }

    @Override
    public void reloadHosts() {
        this.hostProbe.reportLaunch();
        // initBackupHosts acts only while testedHosts is empty, so these fixed entries are added on
        // the first call only. Later calls just reload lines.
        this.initBackupHosts(FobApp.getAppContext().getResources().getStringArray(R.array.backup_hosts));
        // the product URLs are tested in the same round (off the main thread, as the probes block),
        // so the round can end with a switch
        ThreadHelper.execute(() -> getConnectionState().startUrlSpeedTest());

        // Lines load asynchronously, so their hosts are retested in the callback only after
        // loading ends.
        DnsHostManager self = this;
        LineManager.getInstance().loadLinesAsync(ResponseObservers.callback((list) -> {
            self.applyLines(list);
        }));
    }

    @Override
    public boolean hasTrustedPrefix(final String host) {
        // Prefix match against the entries collected by addAppHost.
        for (String prefix : this.trustedPrefixes) {
            if (host.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    @Override
    public DnsInfo.DnsAddress lookupDnsInfo(String hostName) {
        // Returns null both when the cache is empty and when the name is absent. The persisted map
        // that get reads is not consulted here.
        synchronized (this.dohDnsCache) {
            if (this.dohDnsCache.isEmpty()) {
                return null;
            }
            return this.dohDnsCache.get(hostName);
        }
    }

    @Nullable
    @Override
    public Set<String> getRecommendedHosts() {
        synchronized (this.ipHosts) {
            // A copy taken under the ipHosts lock, so later marks don't change what the caller
            // holds.
            return new HashSet<>(this.ipHosts);
        }
    }

    @Override
    public void onAppHostSuccess(String host, ApiEndpoint ae) {
        markIpHost(host);
        this.hostProbe.updateAppHost(host, ae);
    }

    @Override
    public void mergeAddresses(String hostName, Collection<InetAddress> addresses) {
        // Stored addresses are kept only while not expired. For example, stored [A, B] saved 5 s
        // ago plus new [B, C] gives A, B and C; if stored 12 s ago, only B and C. The result then
        // goes through putDnsInfo, which persists and retests it.
        DnsInfo.DnsAddress address = get(hostName);
        Set<InetAddress> newAddresses = new HashSet<>(addresses);
        synchronized (this) {
            if (!isExpired(address)) {
                newAddresses.addAll(address.addresses);
            }
        }
        putDnsInfo(hostName, new DnsInfo.DnsAddress(hostName, new ArrayList<>(newAddresses)));
    }

    @Override
    public void onUrlHostFailure(String hostPort, ApiEndpoint ae, final boolean testFirst) {
        unmarkUrlHost(hostPort, ae);
        this.hostProbe.updateHost(hostPort, ae, testFirst);
    }

    /**
     * Lazily creates the test plan bound to this manager.
     */
    @Override
    public TestPlan getConnectionState() {
        // The listener is set before the plan is assigned to the volatile field, so no thread sees
        // a plan without its listener.
        if (testPlan == null) {
            synchronized (this) {
                if (testPlan == null) {
                    TestPlan plan = new TestPlan();
                    plan.setListener(this);
                    testPlan = plan;
                }
            }
        }
        return testPlan;
    }

    @Override
    public long getLastSwitchTime() {
        // The time of the last bare-host mark, which markIpHost sets.
        return this.lastHostTime;
    }

    @Override
    public long getLastTestTime() {
        return 0;
    }

    @NonNull
    @Override
    public Set<String> getAllHostNames() {
        return this.testedHosts;
    }

    @NonNull
    @Override
    public String toHostPort(@NonNull String ip) {
        // Appends the fixed port 8443, for example "x" becomes "x:8443"; getLineHosts uses this
        // for each line's ipaddr.
        return ip + ":8443";
    }

    @Override
    public void testSlowAddresses(String host, List<InetAddress> addresses) {
        getConnectionState().testSlowAddresses(host, addresses);
    }

    /**
     * @return The current application host which is available for using
     */
    @Override
    public String getCurrentHost() {
        // May be null: unmarkIpHost clears it after a transient failure of that host.
        return this.lastHost;
    }

    /**
     * Set through setEnabled and reported by isTesting; isEnabled does not read it.
     */
    private volatile boolean enabled = false;

    @Override
    public void setEnabled(boolean testing) {
        this.enabled = testing;
    }

    /**
     * The last endpoint error recorded for a host that the current URL used; onTestFinished falls
     * back to it.
     */
    private Throwable lastError = null;

    @Override
    public void onTestFinished(TestReason reason, @Nullable Throwable last) {
        if (last == null) {
            last = lastError;
        }
        this.hostProbe.restartTest(reason, last);
    }

    @Override
    public void flushHosts() {

    }

    @Override
    public boolean isTesting() {
        return this.enabled;
    }

    @Override
    public boolean canSwitch() {
        return this.hostProbe.canSwitch();
    }

    @Nullable
    @Override
    public Set<String> getWorkingUrlHosts() {
        synchronized (this.urlHosts) {
            return new HashSet<>(this.urlHosts);
        }
    }

    @Override
    public void setUrlHost(HttpUrl url, boolean fallbackToIp, ApiEndpoint ae) {
        if (fallbackToIp) {
            markIpHost(url.host());
        } else {
            markUrlHost(hostPort(url));
        }
    }

    @Override
    public void addAppHost(String hostPrefix) {
        // The prefix is stored before parsing, so if HttpUrl.get throws IllegalArgumentException
        // for a malformed prefix, it still counts as trusted.
        this.trustedPrefixes.add(hostPrefix);
        String host = HttpUrl.get(hostPrefix).host();
        this.hostProbe.addAppHost(host);
    }

    @Override
    public void refreshUrlHost(HttpUrl url, boolean fallbackToIp, ApiEndpoint ae) {
        if (!fallbackToIp) {
            unmarkUrlHost(hostPort(url), ae);
            return;
        }
        unmarkIpHost(url.host(), ae);
        // 这里在IP测速失败的情况下，再验证下是否已经断开，三秒验证一次
        if (System.currentTimeMillis() - lastCheckTime > TimeUnit.SECONDS.toMillis(3)) {
            lastCheckTime = System.currentTimeMillis();
            getConnectionState().startUrlSpeedTest();
        }
    }

    @Override
    public void onDnsAddressFailure(String host, InetAddress address, ApiEndpoint ae) {
        this.unmarkIpHost(host, ae);
        this.hostProbe.updateIpHost(host, address, ae);
    }

    private static String hostPort(final HttpUrl httpurl) {
        return httpurl.host() + ":" + httpurl.port();
    }

    @Override
    public void clearCache() {
        getConnectionState().dispose();
    }

    @Override
    public void testOnAppBack() {
        // App-back and connect tests share the same shouldTest gate.
        if (!shouldTest()) {
            return;
        }
        getConnectionState().onAppBack();
    }

    @Override
    public void testOnConnect() {
        if (!shouldTest()) {
            return;
        }
        getConnectionState().onConnect();
    }

    @Override
    public void onUrlHostSuccess(String prefix, ApiEndpoint ae, boolean fallbackToIp) {
        // A success marks prefix in urlHosts even when fallbackToIp is set, which is passed only
        // to the probe.
        markUrlHost(prefix);
        this.hostProbe.updateHost(prefix, ae, fallbackToIp);
    }

    @Override
    public void onAppHostFailure(String host, ApiEndpoint ae) {
        unmarkIpHost(host, ae);
        this.hostProbe.updateAppHost(host, ae);
    }

    @Override
    public void initBackupHosts(@Nullable String... hosts) {
        // Only applied while no backup host has been added yet.
        if (this.testedHosts.isEmpty()) {
            this.addBackupHosts(hosts);
        }
    }

    @Override
    public void sortIpAddresses(String hostName, Comparator<InetAddress> comparator) {
        // Sorts the stored list in place under this lock, so later get calls see the new order;
        // missing or empty entries are left alone.
        DnsInfo.DnsAddress address = get(hostName);
        if (address != null && address.addresses != null) {
            synchronized (this) {
                if (address.addresses.isEmpty()) {
                    return;
                }
                Collections.sort(address.addresses, comparator);
            }
        }
    }

    @Override
    public void addBackupHosts(@Nullable String... hostPorts) {
        if (hostPorts == null || hostPorts.length <= 0) {
            return;
        }
        Set<String> added = new HashSet<>();
        for (String p : hostPorts) {
            // Only entries new to testedHosts go to the probe, the local proxy and the test, so
            // repeated calls skip known hosts.
            if (this.testedHosts.add(p)) {
                this.hostProbe.addBackHost(p);
                added.add(p);
                try {
                    // The proxy gets the part before ':', for example "h:8443" gives "h". A
                    // failure is printed and the loop goes on with the next host.
                    LocalProxyManager.addHost(p.split(":")[0]);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        if (!added.isEmpty()) {
            // All newly added hosts are tested in one call.
            getConnectionState().testUrls(added);
        }
    }

    @Override
    public Set<String> getHostNames() {
        // The union mixes bare hosts and host:port strings in one fresh set.
        Set<String> allHosts;
        synchronized (this.ipHosts) {
            allHosts = new HashSet<>(this.ipHosts);
        }
        synchronized (this.urlHosts) {
            allHosts.addAll(this.urlHosts);
        }
        return allHosts;
    }

    /**
     * @return host:port entries of all known lines, falling back to the cached lines.
     */
    @NonNull
    @Override
    public Set<String> getLineHosts() {
        Set<String> lineHosts = new HashSet<>();
        List<LineInfo> defaultLines = LineManager.getInstance().getAllLines();
        // Falls back to cached lines only when there are none in memory. A failed cache load
        // leaves the result empty, and entries without ipaddr are skipped.
        if (defaultLines == null || defaultLines.isEmpty()) {
            try {
                defaultLines = LineManager.getInstance().loadCachedLines();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (defaultLines == null) {
            return lineHosts;
        }
        for (LineInfo line : defaultLines) {
            if (TextUtils.isEmpty(line.ipaddr)) {
                continue;
            }
            String lineHost = toHostPort(line.ipaddr);
            lineHosts.add(lineHost);
        }
        return lineHosts;
    }

    @Nullable
    @Override
    public DnsInfo.DnsAddress get(String hostName) {
        synchronized (this) {
            // loadDnsInfo is called inside the lock, so reads see a fully loaded map.
            return loadDnsInfo().dohDnsMap.get(hostName);
        }
    }

    /**
     * 解析过的Dns解析记录
     */
    @Override
    public void putDnsInfo(String hostName, DnsInfo.DnsAddress dns) {
        DnsInfo httpDns = loadDnsInfo();
        synchronized (this) {
            // Keyed by dns.hostName, not by the hostName argument, which is used only for hasHost
            // and the test.
            httpDns.dohDnsMap.put(dns.hostName, dns);
        }
        LogUtils.i("updateHttpsDns = > " + dns);
        // Addresses reach the probe only for names that appear in a product URL.
        if (hasHost(hostName)) {
            this.hostProbe.addIpHosts(hostName, dns.addresses);
        }
        synchronized (this) {
            // The whole DnsInfo is written as JSON on every put.
            String json = JsonUtils.toJson(httpDns);
            PreferenceUtils.putString(DnsInfo.KEY_DNS_INFO, json);
        }
        LocalProxyManager.addIpAddresses(dns.addresses);
        // Persisting, proxy registration and then retesting run in that order after each store.
        getConnectionState().testDnsSafely(hostName, dns.addresses);
    }

    @Override
    public synchronized void putDnsRecords(@Nullable Map<String, String[]> map) {
        // A null or empty map changes nothing.
        if (map == null || map.isEmpty()) {
            return;
        }

        synchronized (this.dohDnsCache) {

            for (Map.Entry<String, String[]> entry : map.entrySet()) {
                DnsInfo.DnsAddress dns = this.dohDnsCache.get(entry.getKey());
                if (dns == null) {
                    dns = new DnsInfo.DnsAddress(entry.getKey(), new ArrayList<InetAddress>());
                    this.dohDnsCache.put(entry.getKey(), dns);
                }
                for (String ip : entry.getValue()) {
                    try {
                        // A literal IP parses without a lookup, a name is resolved, and strings
                        // that fail are printed and skipped.
                        InetAddress inetAddress = InetAddress.getByName(ip);
                        // Duplicate addresses are not added again, and only new ones are
                        // registered with the proxy.
                        if (!dns.addresses.contains(inetAddress)) {
                            dns.addresses.add(inetAddress);
                            try {
                                LocalProxyManager.addHost(inetAddress.getHostAddress());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void invalidate() {
        DnsInfo httpDns = loadDnsInfo();
        synchronized (this) {
            for (Iterator<Map.Entry<String, DnsInfo.DnsAddress>> iterator = httpDns.dohDnsMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, DnsInfo.DnsAddress> entry = iterator.next();
                DnsInfo.DnsAddress address = entry.getValue();
                // DnsAddress.isExpired here is the entry's own rule, not this class's 10 s
                // isExpired. Iterator.remove deletes during the loop without a
                // ConcurrentModificationException.
                if (address.addresses == null || address.isExpired() || address.addresses.isEmpty()) {
                    iterator.remove();
                    continue;
                }
                // Entries that remain are retested and registered with the proxy again.
                getConnectionState().testDnsSafely(address.hostName, address.addresses);
                LocalProxyManager.addIpAddresses(address.addresses);
            }
        }
    }

    @Override
    public boolean isEnabled() {
        // A call switches URLs as a side effect. Within 1 s of a bare-host mark it switches to
        // that product host. Otherwise, within 1 s of a URL mark, it switches to that URL host.
        // The bare host is checked first.
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (now - lastHostTime < 1_000 && !TextUtils.isEmpty(this.lastHost)) {
                ApiUrls.switchToProductUrl(this.lastHost, this.lastHostTime);
                return true;
            }
            if (now - lastUrlHostTime < 1_000 && !TextUtils.isEmpty(this.lastUrlHost)) {
                ApiUrls.switchToUrl(this.lastUrlHost, this.lastUrlHostTime);
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean hasHost(String hostName) {
        // A substring match against each product URL, so any URL containing hostName counts.
        for (String url : ApiUrls.productUrls) {
            if (url.contains(hostName)) {
                return true;
            }
        }
        return false;
    }
}
