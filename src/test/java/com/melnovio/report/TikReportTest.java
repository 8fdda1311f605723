/*
 * Checks that TikReport builders deliver their events to the backend's log endpoint with the
 * common keys added. It also checks that a connect log that cannot be sent is kept in preferences
 * and goes out with a later report. The kv helper reads one value from an entry's "kv" array of
 * key/value objects, the form in which the server records each report.
 */
package com.melnovio.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnovio.network.BackendTestSupport;
import com.melnovio.network.entity.ad.AdsInfo;

import org.junit.Test;

public class TikReportTest extends BackendTestSupport {

    /**
     * This is a linear search of the kv array. It returns null when the key is absent, so an
     * assertEquals on it then fails with a null actual value.
     */
    private static String kv(JsonObject entry, String key) {
        for (JsonElement e : entry.getAsJsonArray("kv")) {
            if (key.equals(e.getAsJsonObject().get("key").getAsString())) {
                return e.getAsJsonObject().get("value").getAsString();
            }
        }
        return null;
    }

    @Test
    public void eventsReachTheLogEndpointWithTheirStoresAndCommonKeys() throws Exception {
        startApp();
        TikReport report = TikReport.getInstance();
        report.getConnectBuilder().start().connectError().error("no config").build().send();
        report.getTrafficBuilder().setTraffic(new stats.TrafficInfo() {
            public String getServerIp() { return "127.0.0.1"; }
            public String getTopUpload() { return "10"; }
            public String getMedianUpload() { return "5"; }
            public String getTopDownload() { return "20"; }
            public String getMedianDownload() { return "8"; }
            public String getUploadTotal() { return "100"; }
            public String getDownloadTotal() { return "300"; }
            public String getLogTime() { return "1"; }
            public String getDuration() { return "60"; }
        }).build().send();
        report.getPackageBuilder().startUploadPackage().build().send();
        report.getFeedbackBuilder().start().setFeedback("slow", "me@example.com").build().send();
        AdsInfo.AdListBean.AdSourceBean source = new AdsInfo.AdListBean.AdSourceBean();
        source.setUnit_id("unit-1");
        // The ad event is built over two getAdBuilder calls for the same unit id. The log checked
        // below carries the action loadSuccess.
        report.getAdBuilder("unit-1").start().loadStart(source, "L1");
        report.getAdBuilder("unit-1").loadSuccess().mediaAdapter("admob").build().send();
        // a builder that was not started sends nothing
        report.getAdClickBuilder().clickTimes(5).build().send();

        // Six sends are made but only five are expected; the unstarted ad-click builder is the one
        // that sends nothing.
        idleUntil(() -> server.reportLogs().size() == 5);
        JsonObject connect = server.reportLogs("client_connect_log").get(0);
        assertEquals("no config", kv(connect, "error"));
        // device and userId are common keys, not set by the connect builder chain above.
        assertEquals("android", kv(connect, "device"));
        assertEquals("0", kv(connect, "userId"));
        assertEquals("300", kv(server.reportLogs("client_bandwidth").get(0), "downloadTotal"));
        assertEquals("com.melnovio.svpn", kv(server.reportLogs("client_package").get(0), "packageName"));
        assertEquals("slow", kv(server.reportLogs("client_feedback").get(0), "feedback"));
        JsonObject ad = server.reportLogs("client_ad").get(0);
        assertEquals("unit-1", kv(ad, "unitId"));
        assertEquals("loadSuccess", kv(ad, "action"));
        // The unstarted click builder left no client_ad_user_exp entry.
        assertTrue(server.reportLogs("client_ad_user_exp").isEmpty());
    }

    @Test
    public void aConnectLogThatFailsIsQueuedAndSentAfterTheNextReport() throws Exception {
        // The shared server is stopped and its port taken by downServer, which accepts each
        // connection and closes it, so sending the connect log fails.
        server.stop();
        try (java.net.ServerSocket down = downServer(PORT)) {
            startApp();
            TikReport.getInstance().getConnectBuilder().start().connectCancel().build().send();
            // The failed log is kept under key_error_log in preferences; finding "cancel" there
            // shows it was queued.
            idleUntil(() -> com.tordevio.core.util.PreferenceUtils.get("key_error_log", "").contains("cancel"));
        }

        // A fresh server on the same port replaces the stopped one. The server field is reassigned
        // so the lookups below read the new one.
        server = startServer(PORT);
        startApp();
        // Sending another report, here feedback, is what makes the queued connect log go out.
        TikReport.getInstance().getFeedbackBuilder().start().setFeedback("ok", "me@example.com").build().send();
        idleUntil(() -> server.reportLogs("client_connect_log").size() == 1);
        assertEquals("cancel", kv(server.reportLogs("client_connect_log").get(0), "result"));
        // Once the queued log has been sent, the preference is emptied.
        idleUntil(() -> com.tordevio.core.util.PreferenceUtils.get("key_error_log", "").isEmpty());
    }
}
