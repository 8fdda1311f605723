/*
 * Forwards calls to the Clash service's IClashManager through one shared client. bind must run
 * first to create the RemoteManager; until then, and whenever getRemote yields null, each
 * forwarding method returns null or false or does nothing. Every forwarding method fetches the
 * manager anew through getRemote, so a lost connection shows up on the next call. Any Throwable
 * from the remote is printed and turned into that same null, false or no-op result, so these
 * methods do not throw.
 */
package com.melnovio.vpn.clash;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.kr328.clash.core.model.Proxy;
import com.github.kr328.clash.core.model.ProxyGroup;
import com.github.kr328.clash.core.model.ProxySort;
import com.github.kr328.clash.service.expose.RemoteManager;
import com.github.kr328.clash.service.remote.IClashManager;
import com.github.kr328.clash.service.remote.RemoteClient;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class ClashServiceClient implements ClashRemoteApi {

    public static final ClashServiceClient instance = new ClashServiceClient();
    private RemoteManager remoteManager;

    @Nullable
    @Override
    public String buildConfig(@NonNull String credential, int udpPort, int tcpPort, int httpPort, int dnsPort, boolean isGlobal) {
        try {
            IClashManager clashRemote = getRemote();
            if (clashRemote == null) return null;
            // A null result covers both a missing remote and a failed call, and the caller cannot
            // tell the two apart.
            return clashRemote.buildConfig(credential, udpPort, tcpPort, httpPort, dnsPort, isGlobal);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    @Override
    public String generateProfile(@NonNull String activeDevice, int healthPort, int radioPort, int httpPort) {
        try {
            IClashManager clashRemote = getRemote();
            if (clashRemote == null) return null;
            return clashRemote.generateProfile(activeDevice, healthPort, radioPort, httpPort);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void setPort(int port) {
        try {
            IClashManager clashRemote = getRemote();
            if (clashRemote == null) return;
            clashRemote.setPort(port);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startProxy(@NonNull String key, int param, int tun, int dns, boolean ipv6, @NonNull IClashManager.StringCallback callback) {
        try {
            IClashManager clashRemote = getRemote();
            // The callback is only handed on when a remote exists, so with no remote it is never
            // invoked.
            if (clashRemote == null) return;
            clashRemote.startProxy(key, param, tun, dns, ipv6, callback);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so concurrent callers create at most one RemoteManager. bind() is called only
     * while getRemote() still yields null.
     */
    public void bind(Context context) {
        synchronized (this) {
            if (remoteManager == null) remoteManager = new RemoteManager(context);
            // An existing RemoteManager whose remote is gone is bound again rather than replaced.
            if (remoteManager.getRemote() == null) remoteManager.bind();
        }
    }

    public Map<String, Integer> loadProxyDelays(AtomicReference<String> atomicReference) {
        IClashManager clashRemote = getRemote();
        if (clashRemote == null) return null;
        try {
            // Only the first entry of queryGroupNames(false) is used. An empty list throws inside the try, so
            // the method returns null.
            ProxyGroup proxyGroup = clashRemote.queryGroup(clashRemote.queryGroupNames(false).get(0), ProxySort.Default);
            // The current selection is stored before the delays are read, so if building the map
            // then throws, the reference may already hold the new name while null is returned.
            atomicReference.set(proxyGroup.getNow());
            // LinkedHashMap keeps proxies in the order getProxies() returns them.
            Map<String, Integer> map = new LinkedHashMap<>();
            for (Proxy proxy : proxyGroup.getProxies()) {
                // A repeated proxy name keeps its first position in the map but takes the last
                // delay seen.
                map.put(proxy.getName(), proxy.getDelay());
            }
            return map;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null if bind has not run, if getRemote() gives null, or if the lookup throws.
     */
    @Nullable
    public IClashManager getRemote() {
        if (remoteManager == null) return null;
        try {
            RemoteClient remote = remoteManager.getRemote();
            if (remote == null) return null;
            return remote.getClashManager();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Entries are removed in iteration order. If one remove throws, the earlier ones stay removed
     * and false is returned, so false does not mean nothing was removed. Null or empty input
     * returns false without contacting the service.
     */
    public boolean removeAll(Collection<String> collection) {
        if (collection == null || collection.isEmpty()) return false;
        IClashManager clashRemote = getRemote();
        if (clashRemote == null) return false;
        try {
            for (String s : collection) {
                clashRemote.remove(s);
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean removeProfiles(String... uuids) {
        if (uuids != null && uuids.length > 0) {
            // Null or empty varargs return false; otherwise removeAll's rules apply.
            return removeAll(Arrays.asList(uuids));
        }
        return false;
    }

    public void reload() {
        IClashManager clashRemote = getRemote();
        if (clashRemote == null) return;
        try {
            clashRemote.reload();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
