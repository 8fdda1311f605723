package stats;

/**
 * One session's liveness checks as the live-check report sends them.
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
