package com.github.kr328.clash.core.model;

import java.util.List;

/**
 * Stand-in for the Clash core's proxy group model (outside code): its proxies and the one in use.
 */
public class ProxyGroup {
    private final List<Proxy> proxies;
    private final String now;

    public ProxyGroup(List<Proxy> proxies, String now) {
        this.proxies = proxies;
        this.now = now;
    }

    public List<Proxy> getProxies() {
        return proxies;
    }

    public String getNow() {
        return now;
    }
}
