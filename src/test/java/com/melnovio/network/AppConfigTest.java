package com.melnovio.network;

import static com.melnovio.network.BackendTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestSupport.App.class)
public class AppConfigTest {

    @Test
    public void appInfoAndRulesAreFetchedAndTheCachedCopyAnswersWhenTheServerIsDown() throws Exception {
        BackendServer server = BackendTestSupport.startServer(BackendTestSupport.PORT);
        server.data().getAsJsonObject("app_info").addProperty("ad_max_click", 7);
        server.data().getAsJsonObject("app_info").addProperty("is_launch_show_ad", false);
        try {
            BackendTestSupport.startApp();
            AppConfig config = AppConfig.getInstance();
            assertEquals(5, config.getAppInfo().ad_max_click);
            idleUntil(() -> config.getAppInfo().ad_max_click == 7 && !config.getDirectRuleList().isEmpty());
            assertFalse(config.getAppInfo().is_launch_show_ad);
            assertTrue(config.getDirectRules().contains("com.android.vending,"));
        } finally {
            server.stop();
        }

        try (java.net.ServerSocket down = BackendTestSupport.downServer(BackendTestSupport.PORT)) {
            BackendTestSupport.startApp();
            AppConfig offline = AppConfig.getInstance();
            idleUntil(() -> offline.getAppInfo().ad_max_click == 7);
            assertFalse(offline.getAppInfo().is_launch_show_ad);
            idleUntil(() -> offline.getDirectRuleList().contains("com.google.android.gms"));
        }
    }
}
