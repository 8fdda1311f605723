/*
 * Holds the TLS and WebSocket settings of a trojan line: SNI name and verify flag, and the
 * WebSocket host and path.
 */
package com.melnovio.network.entity.vpn;

/**
 * The trojan line's extra settings, parsed from BoostInfo.trojanJson.
 */
public class TrojanInfo {
    public SslBean ssl;
    public WebsocketBean websocket;

    public static class SslBean {
        public String sni;
        public boolean verify;
    }

    public static class WebsocketBean {
        public String host;
        public String path;
    }
}
