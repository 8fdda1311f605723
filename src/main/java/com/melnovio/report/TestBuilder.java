/*
 * Sends diagnostic events to the test-log store through the BaseBuilder chain. Each report method
 * goes through startType, which starts a fresh report and tags it with the report type, whether
 * the local proxy is running and the connection session; the method then adds its own fields and
 * reports. A throwable raised inside that chain is passed to onReportError, which drops it.
 */
package com.melnovio.report;

import app.proxy.LocalProxyManager;

import android.os.Bundle;

import com.melnovio.network.entity.ConnectInfo;
import com.melnovio.network.ConnectManager;

public class TestBuilder extends BaseBuilder {
    /**
     * Captured once when the class initializes. reportMainStartup copies it into REPORTED_TOKEN to
     * mark that the startup event went out.
     */
    private static final long STARTUP_TOKEN = System.nanoTime();
    private static long REPORTED_TOKEN = 0;

    /**
     * Shared shape for single-pair events, with the pair sent as type_key and type_value. For
     * example, reportFrequency("x") sends report_type frequency, type_key frequency_data and
     * type_value x.
     */
    private void reportType(String reportType, String typeKey, String typeValue) {
        try {
            startType(reportType)
                    .andPut("type_key", typeKey)
                    .andPut("type_value", typeValue)
                    .report();
        } catch (Throwable t) {
            onReportError(t);
        }
    }

    private BaseBuilder startType(String reportType) {
        return start()
                .andPut("report_type", reportType)
                .andPut("connected", String.valueOf(LocalProxyManager.isProxyRunning()))
                .andPut("session", sessionIdOrReturn(ConnectManager.getInstance().getConnectInfo(), "session loss"));
    }

    private static void onReportError(Throwable t) {
        // 上报失败时忽略
    }

    public void reportAppEvent(String event) {
        reportType("application", "event", event);
    }

    /**
     * String.valueOf turns the value into text, so reportProxyOverride(true) sends key
     * proxy_override with value "true".
     */
    public void reportCompatibility(String key, Object value) {
        reportType("compatibility", key, String.valueOf(value));
    }

    public void reportDnsBenchmark(Bundle benchmarkBundle) {
        try {
            startType("dns_benchmark")
                    .andPutAll(benchmarkBundle)
                    .report();
        } catch (Throwable t) {
            onReportError(t);
        }
    }

    public void reportDnsNotSwitchDefault() {
        reportDnsSwitch("not-advice-tcp");
    }

    public void reportDnsSwitch(String value) {
        reportType("dns_switch", "switch-dns-mode", value);
    }

    public void reportDnsSwitchFly() {
        reportDnsSwitch("restart-tcp");
    }

    public void reportDnsSwitchRecommend() {
        reportDnsSwitch("advice-tcp");
    }

    public void reportEarn(String adPlaceId, String positionId, long value, boolean hitRandom) {
        try {
            startType("earn")
                    //广告页面ID
                    .andPut("page_id", adPlaceId)
                    //广告位置
                    .andPut("place", positionId)
                    //为0时表示没获得奖励，否则为实际奖励
                    .andPut("reward", String.valueOf(value))
                    //1意味随机广告
                    .andPut("ticket", hitRandom ? "1" : "0")
                    .report();
        } catch (Throwable t) {
            onReportError(t);
        }
    }

    public void reportFrequency(String value) {
        reportType("frequency", "frequency_data", value);
    }

    public void reportMainStartup() {
        // The token is checked before the class lock is taken and again inside it, so concurrent
        // first calls still send the startup event at most once per process.
        if (REPORTED_TOKEN != 0) {
            return;
        }
        synchronized (TestBuilder.class) {
            if (REPORTED_TOKEN != 0) {
                return;
            }
            REPORTED_TOKEN = STARTUP_TOKEN;
            reportAppEvent("startup");
        }
    }

    public void reportProxyOverride(boolean override) {
        reportCompatibility("proxy_override", override);
    }

    public void reportRunOutOf(boolean hitRandom) {
        // The earn field is "1" when hitRandom is true, otherwise "0".
        reportType("free_limit", "earn", hitRandom ? "1" : "0");
    }

    /**
     * true sends switch-dns-mode advice-tcp; false sends not-advice-tcp.
     */
    public void reportSetupDnsMode(boolean recommend) {
        if (recommend) {
            reportDnsSwitchRecommend();
        } else {
            reportDnsNotSwitchDefault();
        }
    }

    public void reportSystemError(String content) {
        reportType("system_error", "message", content);
    }

    public void reportTrojanDohFailed(Throwable t) {
        reportType("line_quality", "trojan_doh", t.getMessage());
    }

    /**
     * String.valueOf turns a null description or url into the text "null".
     */
    public void reportWebViewError(int code, CharSequence description, String url) {
        try {
            startType("webview_error")
                    .andPut("error_code", String.valueOf(code))
                    .andPut("error_msg", String.valueOf(description))
                    .andPut("error_url", String.valueOf(url))
                    .report();
        } catch (Throwable t) {
            onReportError(t);
        }
    }

    /**
     * A null connection info yields the fallback, so startType sends "session loss" when no
     * connection is known.
     */
    public String sessionIdOrReturn(ConnectInfo info, String fallback) {
        return info != null ? info.session : fallback;
    }

    /**
     * Fixes the store to the test-log store and returns this type, so the chain keeps this class's
     * methods.
     */
    public TestBuilder start() {
        super.start(TikReport.TEST_LOG_STORE);
        return this;
    }
}
