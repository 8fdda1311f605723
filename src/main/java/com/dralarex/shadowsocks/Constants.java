/*
 * Shared values: service state codes, a bind action, route names, default ports and addresses, and
 * file paths that FobSs.init fills in at runtime.
 */
package com.dralarex.shadowsocks;

/**
 * Values shared by the connector, the service and the child processes.
 */
public final class Constants {
    private Constants() {
    }

    /**
     * Service states, as IShadowsocksCallback.onStatusChanged reports them.
     */
    public static final class State {
        /**
         * State codes travel as plain ints through the callback, so client and service must agree
         * on every number.
         */
        public static final int IDLE = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int STOPPING = 3;
        public static final int STOPPED = 4;
        public static final int ERROR = 5;
        public static final int DEAD = 6;
        public static final int NOT_SUPPORT_APP = 7;
        public static final int SYSTEM_ERROR = 8;
        public static final int SSW_TIME_OUT = 9;
        public static final int CHANGE_TO_UDP = 10;
    }

    public static final class Action {
        /**
         * Bind action that returns the IShadowsocksService binder.
         */
        public static final String SERVICE = "com.dralarex.shadowsocks.SERVICE";
    }

    public static final class Route {
        public static final String ALL = "all";
        public static final String AI_PROXY = "ai_proxy";
        public static final String BYPASS_CHN = "bypass-china";
    }

    public static final class Route_PATH {
        public static final String ALL = "all";
        public static final String BYPASS = "bypass";
    }

    public static final class Default {
        /**
         * Default for SsConfig.localPort when no other port is set.
         */
        public static final int LOCAL_PORT = 1080;
        public static final int VPN_MTU = 1500;
        /**
         * Format patterns with one %s each; SsConfig.getDnsIp fills the IPv4 pattern with 1 to get
         * 26.26.26.1.
         */
        public static final String PRIVATE_VLAN = "26.26.26.%s";
        public static final String PRIVATE_VLAN6 = "fdfe:dcba:9876::%s";
    }

    /**
     * Set by FobSs.init: BASE holds the config files and the fd socket, EXE the native binaries.
     */
    public static final class Path {
        /**
         * Not final: both start empty and are overwritten by FobSs.init, so any code that reads
         * them must run after it.
         */
        public static String BASE = "";
        public static String EXE = "";
    }
}
