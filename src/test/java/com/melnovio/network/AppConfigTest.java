/*
 * Checks that AppConfig starts from built-in values, replaces them with the server's app info and
 * direct rules, and, after a restart against a port that closes every connection, still serves the
 * values cached on the first run.
 */
package com.melnovio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppConfigTest extends BackendTestSupport {

    @Test
    public void appInfoAndRulesAreFetchedAndTheCachedCopyAnswersWhenTheServerIsDown() throws Exception {
        server.data().getAsJsonObject("app_info").addProperty("ad_max_click", 7);
        server.data().getAsJsonObject("app_info").addProperty("is_launch_show_ad", false);
        startApp();
        AppConfig config = AppConfig.getInstance();
        // Right after init the getter gives 5 while the server holds 7, so seeing 7 later proves
        // the server's answer arrived.
        assertEquals(5, config.getAppInfo().ad_max_click);
        idleUntil(() -> config.getAppInfo().ad_max_click == 7 && !config.getDirectRuleList().isEmpty());
        assertFalse(config.getAppInfo().is_launch_show_ad);
        assertTrue(config.getDirectRules().contains("com.android.vending,"));
        server.stop();

        try (java.net.ServerSocket down = downServer(PORT)) {
            startApp();
            AppConfig offline = AppConfig.getInstance();
            idleUntil(() -> offline.getAppInfo().ad_max_click == 7);
            assertFalse(offline.getAppInfo().is_launch_show_ad);
            idleUntil(() -> offline.getDirectRuleList().contains("com.google.android.gms"));
        }
    }
}
