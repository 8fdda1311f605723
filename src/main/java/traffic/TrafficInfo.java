package traffic;

/**
 * One session's traffic as the traffic report sends it.
 */
public interface TrafficInfo {
    String getLogTime();

    String getDownloadTotal();

    String getMedianDownload();

    String getTopUpload();

    String getServerIp();

    String getMedianUpload();

    String getTopDownload();

    String getDuration();

    String getUploadTotal();
}
