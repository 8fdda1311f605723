/*
 * Tracks test results for app hosts, backup hosts, line addresses and resolved IPs, and switches
 * the API base URL once enough results are in. Each map holds an ApiEndpoint state per key,
 * guarded by lock, while the atomic flags are also read outside it. The add methods register keys
 * as UNTESTED and the update methods replace states. updateHost and updateAppHost then call
 * switchHost, which picks winners, switches the URL, resets the maps and notifies the listener.
 * After one switch, updates are ignored until restartTest clears state, re-enables the flags and
 * re-adds all lines.
 */
package com.melnovio.network.api.host;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.melnovio.network.LineManager;
import com.melnovio.network.NetworkListener;
import com.melnovio.network.api.ApiEndpoint;
import com.melnovio.network.api.ApiUrls;
import com.melnovio.network.entity.line.LineInfo;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class HostManager {
    /**
     * Reason strings sent to the listener's onReport: restartTest picks one from its TestReason,
     * and reportLaunch always sends the launch one.
     */
    public static final String REASON_BECOME_ACTIVE = "becomeActive";

    public static final String REASON_CONNECT = "connect";
    public static final String REASON_LAUNCH_APP = "launch app";

    /**
     * Keys persist across clearState, which only resets their values to UNTESTED; switchHost waits
     * until every entry here is finished.
     */
    private final Map<String, ApiEndpoint> appHosts = new HashMap<>();
    private final Map<String, ApiEndpoint> backHosts = new HashMap<>();
    /**
     * Keyed by ip:port strings built from line info; clearState removes every entry, and
     * addLineHosts refills it.
     */
    private final Map<String, ApiEndpoint> connectHosts = new HashMap<>();
    /**
     * Keyed by resolved address; clearState removes every entry, and addIpHosts refills it.
     */
    private final Map<InetAddress, ApiEndpoint> ipHosts = new HashMap<>();
    /**
     * Set true the first time addLineHosts adds anything, and nothing shown resets it; while true,
     * an empty connectHosts stops switchHost.
     */
    private final AtomicBoolean hasLineCandidates = new AtomicBoolean(false);
    /**
     * enabled and switching are both cleared by the first switch that passes every check;
     * restartTest sets them back, and until then every update method returns early.
     */
    private final AtomicBoolean switching = new AtomicBoolean(false);
    /**
     * Makes the listener's onStart fire at most once per restartTest cycle, and blocks canSwitch
     * once set.
     */
    private final AtomicBoolean reported = new AtomicBoolean(false);
    private final AtomicBoolean enabled = new AtomicBoolean(true);
    private final AtomicLong switchCount = new AtomicLong();
    /**
     * Guards all four maps; switchHost reads them only inside this block and works on copies
     * afterwards.
     */
    private final Object lock = new Object();

    /**
     * Returns without acting until the app hosts are all finished and the backup and line picks
     * are settled; an early return leaves state untouched, so the next update tries again.
     */
    private void switchHost() {
        if (!enabled.get()) return;
        if (switching.get()) return;

        final Map.Entry<String, ApiEndpoint> appBest;
        Map.Entry<String, ApiEndpoint> bestBack;
        final Map.Entry<String, ApiEndpoint> connectBest;
        final Map<String, ApiEndpoint> endpoints;
        final Map<String, ApiEndpoint> appList;
        final boolean noLineCandidates;
        // Picks and copies are taken under the lock because clearState later resets these same
        // maps.
        synchronized (lock) {
            appBest = pickPrimaryEntry(appHosts);
            if (appBest == null) return;
            bestBack = pickBestEntry(backHosts);
            if (bestBack == null) return;
            // Only finished entries go to the listener; untested ones are left out.
            endpoints = new HashMap<>();
            for (Map.Entry<String, ApiEndpoint> entry : backHosts.entrySet()) {
                if (entry.getValue().isFinished()) {
                    endpoints.put(entry.getKey(), entry.getValue());
                }
            }
            // Copied before clearState resets the values, so the listener sees the test results
            // rather than UNTESTED.
            appList = new HashMap<>(appHosts);

            noLineCandidates = connectHosts.isEmpty();
            if (!noLineCandidates) {
                connectBest = pickBestEntry(connectHosts);
                if (connectBest == null) return;
                final ApiEndpoint lineResult = connectBest.getValue();
                if (!lineResult.isFailed()
                        && (bestBack.getValue().isFailed()
                        || lineResult.getLatency() < bestBack.getValue().getLatency())) {
                    bestBack = connectBest;
                }

                for (Map.Entry<String, ApiEndpoint> connectHost : connectHosts.entrySet()) {
                    if (connectHost.getValue().isFinished()) {
                        endpoints.put(connectHost.getKey(), connectHost.getValue());
                    }
                }
            }
        }

        // Once line hosts have ever been added, an empty connectHosts map blocks the switch.
        if (noLineCandidates) {
            if (hasLineCandidates.get()) return;
        }

        // Fires onStart only when both picks failed, before the enabled check, so it can fire even
        // if another thread wins the switch.
        if(appBest.getValue().isFailed() && bestBack.getValue().isFailed()){
            if (reported.compareAndSet(false, true)){
                NetworkListener.ListenerHolder.getListener().onStart();
            }
        }

        // The two compare-and-set steps let only one thread go past here; the loser returns
        // without switching.
        if (!enabled.compareAndSet(true, false)) return;

        if (!switching.compareAndSet(false, true)) return;

        // When the chosen host did not succeed, the URL stays as it is, but counting, reset and
        // notification still happen.
        if (bestBack.getValue().isSuccess()) {
            ApiUrls.switchUrl(ApiUrls.toHttpsUrl(bestBack.getKey()));
        }
        switchCount.addAndGet(1);
        clearState();
        NetworkListener.ListenerHolder.getListener().onRoutesUpdated(endpoints, appList);
    }

    // Prefers error-free endpoints with lower latency; unless the best one already succeeded,
    // returns null while some endpoints are still unfinished.
    @Nullable
    private <T> Map.Entry<T, ApiEndpoint> pickBestEntry(Map<T, ApiEndpoint> map) {
        Map.Entry<T, ApiEndpoint> best = null;
        if (map.isEmpty()) return null;
        int finishedCount = 0;
        for (final Map.Entry<T, ApiEndpoint> candidate : map.entrySet()) {
            final ApiEndpoint endpoint = candidate.getValue();
            if (!endpoint.isFinished()) continue;
            finishedCount++;
            // The latency comparison is strict, so an equal-latency entry never displaces the
            // current best. An errored entry can replace an errored best, so when all have errors,
            // the last one in HashMap order wins.
            if (best == null
                    || best.getValue().getError() != null
                    || (endpoint.getError() == null && endpoint.getLatency() < best.getValue().getLatency())) {
                best = candidate;
            }
        }
        if (best != null && best.getValue().isSuccess()) return best;
        // Example: three entries, two finished, with a failed best gives null, so the caller waits
        // for the third.
        if (finishedCount != map.size()) return null;
        return best;
    }

    /**
     * Needs every entry finished and returns null at the first unfinished one. It judges by
     * isFailed and isSuccess, where pickBestEntry uses getError, and prefers successful entries
     * with lower latency.
     */
    @Nullable
    private <T> Map.Entry<T, ApiEndpoint> pickPrimaryEntry(Map<T, ApiEndpoint> map) {
        Map.Entry<T, ApiEndpoint> best = null;
        if (map.isEmpty()) return null;
        for (final Map.Entry<T, ApiEndpoint> candidate : map.entrySet()) {
            final ApiEndpoint endpoint = candidate.getValue();
            if (!endpoint.isFinished()) return null;
            if (best == null
                    || best.getValue().isFailed()
                    || (endpoint.isSuccess() && endpoint.getLatency() < best.getValue().getLatency())) {
                best = candidate;
            }
        }
        return best;
    }

    private boolean allIpsResolved(Map<?, ApiEndpoint> hosts) {
        if (hosts.isEmpty()) return false;
        for (ApiEndpoint endpoint : ipHosts.values()) {
            if (endpoint.getError() == null) return false;
        }
        return true;
    }

    /**
     * Gives true only for a non-empty map whose endpoints are all finished; an empty map gives
     * false.
     */
    private boolean allUsable(Map<?, ApiEndpoint> hosts) {
        if (hosts.isEmpty()) return false;
        for (ApiEndpoint endpoint : hosts.values()) {
            if (!endpoint.isFinished()) return false;
        }
        return true;
    }

    private static <T> void resetHosts(Map<T, ApiEndpoint> hosts) {
        if (hosts == null || hosts.isEmpty()) return;
        for (Map.Entry<T, ApiEndpoint> entry : hosts.entrySet()) {
            // setValue on the entry changes no structure, so it is allowed during iteration
            // without a ConcurrentModificationException.
            entry.setValue(ApiEndpoint.UNTESTED);
        }
    }

    /**
     * App and backup keys survive with UNTESTED values, while line and IP entries are dropped and
     * must be added again.
     */
    private void clearState() {
        synchronized (lock) {
            connectHosts.clear();
            ipHosts.clear();
            resetHosts(appHosts);
            resetHosts(backHosts);
        }
    }

    /**
     * Gives false while disabled, mid-switch, after onStart was reported, or when no app, backup
     * or line host is registered; ipHosts is not considered.
     */
    public boolean canSwitch() {
        synchronized (lock) {
            if (!enabled.get()) return false;
            if (switching.get() || reported.get()) return false;
            if (backHosts.isEmpty() && connectHosts.isEmpty() && appHosts.isEmpty()) return false;
        }
        return true;
    }

    public void updateHost(String host, ApiEndpoint endpoint, boolean fromReport) {
        if (!enabled.get()) return;
        boolean shouldSwitch = false;
        synchronized (lock) {
            // Only known keys are replaced, and unknown hosts are ignored. A host present in both
            // maps is updated in both.
            if (backHosts.get(host) != null) {
                backHosts.put(host, endpoint);
                shouldSwitch = true;
            }
            if (connectHosts.get(host) != null) {
                connectHosts.put(host, endpoint);
                shouldSwitch = true;
            }
        }
        // A switch is attempted only when the host was known.
        if (shouldSwitch) switchHost();
    }

    public void updateIpHost(String host, InetAddress ip, ApiEndpoint endpoint) {
        if (!enabled.get()) return;
        synchronized (lock) {
            // Unknown addresses are ignored, and unlike the host updates this never triggers a
            // switch.
            if (ipHosts.get(ip) == null) return;
            ipHosts.put(ip, endpoint);
        }
    }

    public void refreshIpHost(String host, InetAddress ip, ApiEndpoint endpoint) {
        if (!enabled.get()) return;
        synchronized (lock) {
            if (ipHosts.get(ip) == null) return;
            ipHosts.put(ip, endpoint);
        }
    }

    /**
     * Replaces only a registered app host, then always attempts a switch, even for an unknown
     * host.
     */
    public void updateAppHost(String host, ApiEndpoint endpoint) {
        if (!enabled.get()) return;
        synchronized (lock) {
            if (appHosts.get(host) == null) return;
            appHosts.put(host, endpoint);
        }
        switchHost();
    }

    /**
     * Returns the ip:port keys added. Lines with an empty ipaddr are skipped, and re-adding a key
     * resets it to UNTESTED.
     */
    public Set<String> addLineHosts(List<LineInfo> lines, boolean allowExtra) {
        Set<String> ips = new HashSet<>();
        synchronized (lock) {
            // With lines already registered and allowExtra false, nothing is added and an empty
            // set is returned.
            if (!connectHosts.isEmpty() && !allowExtra) return ips;
            for (LineInfo line : lines) {
                if (TextUtils.isEmpty(line.ipaddr)) continue;
                // Keys are ip:port entries, so lines sharing an IP collapse into one entry, and
                // adding it again resets it to UNTESTED.
                String ip = DnsHostManager.INSTANCE.toHostPort(line.ipaddr);
                ips.add(ip);
                connectHosts.put(ip, ApiEndpoint.UNTESTED);
            }
            // compareAndSet from false only ever raises the flag; an empty batch leaves it as it
            // was.
            hasLineCandidates.compareAndSet(false, !ips.isEmpty());
        }
        return ips;
    }

    /**
     * Existing addresses are reset to UNTESTED rather than kept.
     */
    public void addIpHosts(String host, List<InetAddress> ips) {
        synchronized (lock) {
            for (InetAddress ip : ips) {
                ipHosts.put(ip, ApiEndpoint.UNTESTED);
            }
        }
    }

    public void addAppHost(String host) {
        synchronized (lock) {
            appHosts.put(host, ApiEndpoint.UNTESTED);
        }
    }

    public void addBackHost(String host) {
        synchronized (lock) {
            backHosts.put(host, ApiEndpoint.UNTESTED);
        }
    }

    /**
     * The order matters: state is cleared first, then the flags are reopened so updates and
     * switching work again. Lines are re-added with allowExtra true, and connectHosts is already
     * empty by then anyway.
     */
    public void restartTest(TestReason testReason, Throwable throwable) {
        clearState();
        switching.set(false);
        reported.set(false);
        enabled.set(true);
        addLineHosts(LineManager.getInstance().getAllLines(), true);
        // A TestReason other than the three handled sends an empty reason.
        String reason = "";
        if (testReason == TestReason.Startup) {
            reason = REASON_LAUNCH_APP;
        } else if (testReason == TestReason.BackApp) {
            reason = REASON_BECOME_ACTIVE;
        } else if (testReason == TestReason.Connect) {
            reason = REASON_CONNECT;
        }
        String msg = "";
        // Without a throwable the message is empty text, whereas reportLaunch passes null.
        if (throwable != null) {
            msg = throwable.getMessage();
        }
        NetworkListener.ListenerHolder.getListener().onReport(ApiUrls.getCurrentHost(), reason, msg);
    }

    public void reportLaunch() {
        NetworkListener.ListenerHolder.getListener().onReport(ApiUrls.getCurrentHost(), REASON_LAUNCH_APP, null);
    }
}
