/*
 * Builds one client_check_vpn report from a LiveCheckInfo.
 */
package com.melnovio.report;

import stats.LiveCheckInfo;

/**
 * The live checks of one VPN session (store client_check_vpn).
 */
public class LiveCheckBuilder extends ReportBuilder<LiveCheckBuilder> {
    public LiveCheckBuilder() {
        super(TikReport.CHECK_VPN_STORE);
    }

    public LiveCheckBuilder setLiveInfo(LiveCheckInfo info) {
        // start() runs first, so each call replaces earlier data with this session's figures;
        // numbers and flags are sent as text.
        return start().put("serverIP", info.getServerIp())
                .put("logTime", String.valueOf(info.getLogTime()))
                .put("duration", String.valueOf(info.getDuration()))
                .put("checkTimes", String.valueOf(info.getCheckTimes()))
                .put("successTimes", String.valueOf(info.getSuccessTimes()))
                .put("lastTimeSuccess", String.valueOf(info.isLastTimeSuccess()))
                .put("killSwitchExit", String.valueOf(info.isKillSwitchExit()))
                .put("connectMode", info.getConnectMode());
    }
}
