/*
 * Builds bandwidth reports for the bandwidth store from a TrafficInfo and server delay values,
 * then hands a snapshot task to TikReport.
 */
package com.melnovio.report;

import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import stats.TrafficInfo;

public class TrafficBuilder extends DataBuilder {
    public ReportTask build() {
        // Effectively tests only the started flag. An unstarted builder is emptied, so the
        // returned task's report is rejected.
        if ((isDataEmpty() || !isStart())
                && !isStart()) {
            clearData();
            LogUtils.w("PingBuilder Report is not started");
        }
        return TikReport.getInstance().snapshotBuilder(this);
    }

    public TrafficBuilder setDelayAndFlip(int delay, String flip, String flipI) {
        //服务器延时(ping)
        putData("serverDelay", String.valueOf(delay));
        //机器IP翻转的次数
        putData("serverFlip", flip);
        putData("serverFlipI", flipI);
        return this;
    }

    public TrafficBuilder setTraffic(TrafficInfo info) {
        return setTraffic(info, null);
    }

    /**
     * Each start clears entries and re-adds the common fields, so a report carries only fields set
     * from the latest start onward.
     */
    public TrafficBuilder start() {
        //clear
        clearData();
        setStore(TikReport.BANDWIDTH_STORE);
        setStart(true);
        putCommon();
        return this;
    }

    public TrafficBuilder setTraffic(TrafficInfo info, String uniqueConnectionId) {
        // setTraffic restarts the builder and wipes earlier entries, so setDelayAndFlip must be
        // called after it for those fields to be sent.
        start();
        //服务器IP地址
        putData("serverIP", info.getServerIp());
        /// 上传峰值
        putData("topUpload", info.getTopUpload());
        /// 上传带宽中位数
        putData("medianUpload", info.getMedianUpload());
        /// 下载峰值
        putData("topDownload", info.getTopDownload());
        /// 下载带宽中位数
        putData("medianDownload", info.getMedianDownload());
        /// 上传总字节数
        putData("uploadTotal", info.getUploadTotal());
        /// 下载总字节数
        putData("downloadTotal", info.getDownloadTotal());
        /// 日志时间
        putData("logTime", info.getLogTime());
        putData("duration", info.getDuration());
        // connectMode is added only for a non-empty ID. The one-argument setTraffic passes null,
        // so its reports lack that key.
        if (!TextUtils.isEmpty(uniqueConnectionId)) {
            putData("connectMode", uniqueConnectionId);
        }
        return this;
    }
}
