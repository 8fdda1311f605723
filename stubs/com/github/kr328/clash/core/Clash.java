package com.github.kr328.clash.core;

import com.github.kr328.clash.common.util.Traffic;
import com.github.kr328.clash.core.model.Proxy;
import com.github.kr328.clash.core.model.ProxyGroup;
import com.github.kr328.clash.core.model.ProxySort;

import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Clash core (a native library that can't be had): it loads the profile's proxies
 * and proxy groups, health-checks a url-test group by timing a TCP connect to each server (the
 * group's choice is the fastest), and answers the group queries. No traffic passes through it, so
 * the traffic counters stay at zero.
 */
public final class Clash {
    private static final int TIMEOUT = 65535;
    private static final Map<String, Proxy> proxies = new LinkedHashMap<>();
    private static final Map<String, List<String>> groups = new LinkedHashMap<>();
    private static final Map<String, String> groupTypes = new LinkedHashMap<>();
    private static final Map<String, String> servers = new LinkedHashMap<>();

    private Clash() {
    }

    /**
     * Loads a profile; throws when it can't be read or names no proxy.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void load(File config) throws Exception {
        clear();
        Map<String, Object> root;
        try (InputStream input = new FileInputStream(config)) {
            root = new Yaml().load(input);
        }
        // A profile without a proxies list is refused here; the Clash core itself accepts one and
        // routes through its built-in DIRECT and REJECT.
        if (root == null || !(root.get("proxies") instanceof List)) {
            throw new IllegalArgumentException("profile has no proxies");
        }
        for (Map<String, Object> item : (List<Map<String, Object>>) root.get("proxies")) {
            String name = String.valueOf(item.get("name"));
            proxies.put(name, new Proxy(name, Proxy.Type.of(String.valueOf(item.get("type"))), 0));
            servers.put(name, item.get("server") + ":" + item.get("port"));
        }
        Object proxyGroups = root.get("proxy-groups");
        if (proxyGroups instanceof List) {
            for (Map<String, Object> item : (List<Map<String, Object>>) proxyGroups) {
                String name = String.valueOf(item.get("name"));
                List<String> members = new ArrayList<>();
                for (Object member : (List<Object>) item.get("proxies")) {
                    members.add(String.valueOf(member));
                }
                groups.put(name, members);
                groupTypes.put(name, String.valueOf(item.get("type")));
            }
        }
        if (proxies.isEmpty()) {
            throw new IllegalArgumentException("profile has no proxies");
        }
    }

    public static synchronized void clear() {
        proxies.clear();
        groups.clear();
        groupTypes.clear();
        servers.clear();
    }

    /**
     * Times a TCP connect to each proxy's server; an unreachable one gets 65535.
     */
    public static void healthCheck() {
        Map<String, String> targets;
        synchronized (Clash.class) {
            targets = new LinkedHashMap<>(servers);
        }
        for (Map.Entry<String, String> target : targets.entrySet()) {
            String address = target.getValue();
            int colon = address.lastIndexOf(':');
            int delay = TIMEOUT;
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address.substring(0, colon),
                        Integer.parseInt(address.substring(colon + 1))), 1000);
                delay = (int) Math.max(1, (System.nanoTime() - start) / 1_000_000);
            } catch (Exception ignored) {
                // unreachable
            }
            synchronized (Clash.class) {
                Proxy proxy = proxies.get(target.getKey());
                if (proxy != null) {
                    proxies.put(target.getKey(), new Proxy(proxy.getName(), proxy.getType(), delay));
                }
            }
        }
    }

    /**
     * The flag is ignored here, so every group is listed; the real core leaves out groups that
     * cannot be selected when it is true.
     */
    public static synchronized List<String> queryGroupNames(boolean excludeNotSelectable) {
        return new ArrayList<>(groups.keySet());
    }

    public static synchronized ProxyGroup queryGroup(String name, ProxySort sort) {
        List<Proxy> members = new ArrayList<>();
        List<String> names = groups.get(name);
        if (names != null) {
            for (String member : names) {
                Proxy proxy = proxies.get(member);
                // Members that name another group or a built-in such as DIRECT are dropped here;
                // the real core lists them as members too.
                if (proxy != null) {
                    members.add(proxy);
                }
            }
        }
        String now = "";
        if (!members.isEmpty()) {
            Proxy chosen = members.get(0);
            if ("url-test".equals(groupTypes.get(name))) {
                for (Proxy proxy : members) {
                    if (proxy.getDelay() > 0 && (chosen.getDelay() <= 0 || proxy.getDelay() < chosen.getDelay())) {
                        chosen = proxy;
                    }
                }
            }
            now = chosen.getName();
        }
        return new ProxyGroup(Collections.unmodifiableList(members), now);
    }

    public static long queryTrafficNow() {
        return Traffic.pack(0, 0);
    }

    public static long queryTrafficTotal() {
        return Traffic.pack(0, 0);
    }

    public static long queryUploadTotal() {
        return Traffic.upload(queryTrafficTotal());
    }

    public static long queryDownloadTotal() {
        return Traffic.download(queryTrafficTotal());
    }
}
