package com.github.kr328.clash.common.constants;

import com.github.kr328.clash.common.util.ClashAppInfo;

/**
 * Stand-in for the Clash service module's intent names (outside code): the broadcasts its service
 * sends to the app, and the stop request it listens for.
 */
public final class Intents {
    public static final String EXTRA_STOP_REASON = "stop_reason";
    public static final String EXTRA_TUNNEL_STATE = "tunnel_state";
    public static final String EXTRA_TUNNEL_DATA = "tunnel_data";

    private Intents() {
    }

    public static String actionClashStarted() {
        return ClashAppInfo.getPackageName() + ".intent.action.CLASH_STARTED";
    }

    public static String actionClashStopped() {
        return ClashAppInfo.getPackageName() + ".intent.action.CLASH_STOPPED";
    }

    public static String actionTunnelState() {
        return ClashAppInfo.getPackageName() + ".intent.action.TUNNEL_STATE";
    }

    public static String actionRequestStop() {
        return ClashAppInfo.getPackageName() + ".intent.action.CLASH_REQUEST_STOP";
    }
}
