/*
 * Keeps one process-wide VPN liveness record and persists it as JSON in preferences. initLiveCheck
 * creates the record, and checkResult and killSwitchExit update and save it. disConnect saves it
 * once more and drops it. getLiveInfoToUpload reads the saved JSON back, separately from the
 * in-memory record.
 */
package com.dralarex.shadowsocks.netlive;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.TimeUtils;
import com.tordevio.core.util.PreferenceUtils;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.VpnLiveInfo;

/**
 * 采集上传信息的
 */
public class LiveCollect {

    private static final String VPN_LIVE_KEY = "vpn_live_key";

    /**
     * Volatile with double-checked locking in get(), so the instance is created once and other
     * threads see it fully built.
     */
    private static volatile LiveCollect singleton;

    private VpnLiveInfo mLiveInfo;

    private long mStartTime;

    public static LiveCollect get() {
        if (singleton == null) {
            synchronized (LiveCollect.class) {
                if (singleton == null) {
                    singleton = new LiveCollect();
                }
            }
        }

        return singleton;
    }

    private LiveCollect() {

    }

    private void saveLiveInfo() {
        if (mLiveInfo == null) {
            LogUtils.w("checkResult but mLiveInfo is null ");
            return;
        }

        // Both times divide milliseconds by 1000; a record started 90,500 ms earlier saves a
        // duration of 90.
        mLiveInfo.logTime = TimeUtils.currentTimeMillis() / 1000;
        mLiveInfo.duration = (TimeUtils.currentTimeMillis() - mStartTime) / 1000;
        LogUtils.i("collect Result => " + mLiveInfo);
        PreferenceUtils.put(VPN_LIVE_KEY, JsonUtils.toJson(mLiveInfo));
    }

    public void checkResult(LiveResult liveResult) {
        if (mLiveInfo == null) {
            LogUtils.w("checkResult but mLiveInfo is null ");
            return;
        }

        mLiveInfo.checkTimes++;

        if (liveResult.mIsSuccess) {
            mLiveInfo.successTimes++;
        }

        // lastTimeSuccess reflects only the latest round, while checkTimes and successTimes
        // accumulate over the session.
        mLiveInfo.lastTimeSuccess = liveResult.mIsSuccess;
        saveLiveInfo();
    }

    public void disConnect() {
        saveLiveInfo();
        // After this, checkResult and killSwitchExit only log a warning until initLiveCheck runs
        // again.
        mLiveInfo = null;
    }

    public VpnLiveInfo getLiveInfoToUpload() {
        String str = PreferenceUtils.get(VPN_LIVE_KEY, "");
        VpnLiveInfo liveInfo = JsonUtils.fromJson(str, VpnLiveInfo.class);

        if (liveInfo != null) {
            // 成功了就 清除掉
            PreferenceUtils.put(VPN_LIVE_KEY, "");
        }

        return liveInfo;
    }

    public void initLiveCheck(SsConfig ssConfig) {
        mLiveInfo = new VpnLiveInfo();
        mLiveInfo.serverIp = ssConfig.host;
        // connectMode is ssw when isUseGo is set and ss-all otherwise.
        mLiveInfo.connectMode = ssConfig.isUseGo ? "ssw" : "ss-all";
        mStartTime = TimeUtils.currentTimeMillis();
    }

    public void killSwitchExit() {
        if (mLiveInfo == null) {
            LogUtils.w("checkResult but mLiveInfo is null ");
            return;
        }

        mLiveInfo.killSwitchExit = true;
        saveLiveInfo();
    }

}
