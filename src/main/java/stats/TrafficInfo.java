/*
 * Every figure is a String, so the report sends values as the implementer formats them; no unit or
 * number type is enforced here.
 */
package stats;

/**
 * Traffic figures of one VPN session, as the bandwidth report sends them.
 */
public interface TrafficInfo {
    String getServerIp();

    String getTopUpload();

    String getMedianUpload();

    String getTopDownload();

    String getMedianDownload();

    String getUploadTotal();

    String getDownloadTotal();

    String getLogTime();

    String getDuration();
}
