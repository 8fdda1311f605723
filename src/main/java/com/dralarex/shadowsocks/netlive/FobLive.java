/*
 * Periodically probes whether traffic through the VPN's local SOCKS proxy still reaches the
 * internet, and drives the kill switch. startCheck schedules checkConnect after 5 seconds and then
 * every 60. Each round cancels pending calls, resets both LiveResult tallies and requests every
 * configured URL through the proxy. Each OkHttp callback updates its tally and calls resultGet.
 * resultGet reports proxied rounds to LiveCollect, and after a failed proxied round with
 * killSwitchStopVpn set it probes the same URLs directly to tell a broken tunnel from a broken
 * network.
 */
package com.dralarex.shadowsocks.netlive;

import android.os.Handler;
import android.os.Looper;

import com.tordevio.core.log.LogUtils;
import com.dralarex.shadowsocks.BaseService;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.database.VpnLiveInfo;
import com.melnovio.vpn.ss.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 检测 VPN的可用性
 */
public class FobLive {

    /**
     * Number of counted failures that triggers vpnStop; a failure counts only when the proxied
     * round failed but the direct round succeeded. It is public and not final.
     */
    public int MAX_FAIL_TIMES = 10;

    /**
     * Reset to zero by stopCheck, and whenever a finished proxied round succeeds or the kill
     * switch is off.
     */
    private int mFailTimes;
    SsConfig mSsConfig;
    BaseService mService;
    OkHttpClient mLocalHttpClient;
    OkHttpClient mSockHttpClient;

    LiveResult mLocalResult;
    LiveResult mSockResult;

    String[] mUrls;

    Handler mHandler = new Handler(Looper.getMainLooper());

    public FobLive(BaseService service, SsConfig ssConfig) {
        mSsConfig = ssConfig;
        mService = service;
        mUrls = service.getResources().getStringArray(R.array.live_check_urls);
        // Both tallies are sized by the URL count; the true flag marks the proxied one, and
        // callbacks pass it back to resultGet as mIsSock.
        mLocalResult = new LiveResult("LocalResult", mUrls.length, false);
        mSockResult = new LiveResult("SockResult", mUrls.length, true);
        initOkHttp();
    }

    private void cancelOkHttp(OkHttpClient okHttpClient) {
        okHttpClient.dispatcher().cancelAll();
    }

    private void checkConnect() {
        resetResult();
        checkSockConnect();
    }

    private void checkLocalConnect() {
        for (String url : mUrls) {
            Request request = getRequest(url);
            mLocalHttpClient.newCall(request).enqueue(new LiveCallback(this, mLocalResult));
        }
    }

    private void checkSockConnect() {
        for (String url : mUrls) {
            Request request = getRequest(url);
            mSockHttpClient.newCall(request).enqueue(new LiveCallback(this, mSockResult));
        }
    }

    public static class LiveCallback implements Callback {
        FobLive fobLive;
        LiveResult result;

        public LiveCallback(FobLive fobLive, LiveResult result) {
            this.fobLive = fobLive;
            this.result = result;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            result.fail();
            fobLive.resultGet(result.mIsSock);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Any HTTP response counts as success, whatever its status code; the response is
            // closed first to release its connection.
            response.close();
            result.success();
            fobLive.resultGet(result.mIsSock);
        }
    }


    private void initOkHttp() {
        if (mLocalHttpClient == null) {
            mLocalHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .callTimeout(10, TimeUnit.SECONDS)
                    .cache(null)
                    .build();
        }

        if (mSockHttpClient == null) {
            mSockHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .callTimeout(10, TimeUnit.SECONDS)
                    .cache(null)
                    .proxy(new java.net.Proxy(java.net.Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", mSsConfig.getLocalPort())))
                    .build();
        }
    }

    private void resetResult() {
        cancelOkHttp(mLocalHttpClient);
        cancelOkHttp(mSockHttpClient);
        mLocalResult.reset();
        mSockResult.reset();
    }


    /**
     * Synchronized because OkHttp delivers callbacks on its own threads, possibly several at once.
     */
    synchronized void resultGet(boolean sock) {
        if (mSockResult.isEnd()) {
            if (sock) {
                LiveCollect.get().checkResult(mSockResult);
            }
            // The direct round runs only after a failed proxied round with killSwitchStopVpn set;
            // in every other finished case the failure count is cleared.
            if (!mSockResult.mIsSuccess && mSsConfig.killSwitchStopVpn) {
                // 代理使用不成功，尝试 直接的 local 测试一下
                if (!mLocalResult.mStart) {
                    LogUtils.w("checkLocalConnect");
                    checkLocalConnect();
                    mLocalResult.start();
                    return;
                }
                if (!mLocalResult.isEnd()) {
                    return;
                }
                // 直接的local 可用时累计失败次数，达到 MAX_FAIL_TIMES 就断开vpn
                if (mLocalResult.mIsSuccess) {
                    mFailTimes++;
                    if (mFailTimes >= MAX_FAIL_TIMES) {
                        LogUtils.w("check Kill Switch !!!!!!!!!! to disconnect Vpn");
                        if (mService != null) {
                            LiveCollect.get().killSwitchExit();
                            mService.vpnStop();
                        }
                    }
                }
            } else {
                mFailTimes = 0;
            }
        }
    }

    /**
     * Opens a fresh LiveCollect record first, so that round results have somewhere to go. The
     * first post gives one early check; the second runnable reposts itself, so checks then repeat
     * every 60 seconds until stopCheck.
     */
    public void startCheck() {
        LiveCollect.get().initLiveCheck(mSsConfig);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkConnect();
            }
        }, 5000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkConnect();
                mHandler.postDelayed(this, 60000);
            }
        }, 60000);
    }

    /**
     * Removing all callbacks also stops the self-reposting runnable; the LiveCollect record is
     * then saved and dropped.
     */
    public void stopCheck() {
        mHandler.removeCallbacksAndMessages(null);
        resetResult();
        mFailTimes = 0;
        LiveCollect.get().disConnect();
    }

    /**
     * The Connection: close header asks the server to close the connection after each probe.
     */
    private Request getRequest(String url) {
        return new Request.Builder()
                .url(url)
                .addHeader("Connection", "close")
                .get()
                .build();
    }

    public VpnLiveInfo getLastLiveInfo() {
        return LiveCollect.get().getLiveInfoToUpload();
    }
}
