/*
 * A read-only view; the getters name the report's fields, such as the check count, the success
 * count and whether the last check passed.
 */
package stats;

/**
 * Result of the VPN live checks of one session, as the check-vpn report sends them.
 */
public interface LiveCheckInfo {
    long getLogTime();

    boolean isLastTimeSuccess();

    String getServerIp();

    int getSuccessTimes();

    boolean isKillSwitchExit();

    String getConnectMode();

    int getCheckTimes();

    long getDuration();
}
