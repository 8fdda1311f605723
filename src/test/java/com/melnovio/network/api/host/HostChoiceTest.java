/*
 * Runs the whole app under Robolectric with the primary backend port accepting and dropping every
 * connection, and a working backend on a backup port. It checks that the app moves its API base
 * URL to the backup, shows the IP, and can still connect there. The class setup opens both servers
 * before any test; release closes them afterward, and each test's activities are closed through
 * the runner.
 */
package com.melnovio.network.api.host;

import static com.melnovio.svpn.activity.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.melnovio.network.BackendTestSupport;
import com.melnovio.network.api.ApiUrls;
import com.melnovio.svpn.AppRunner;
import com.melnovio.svpn.R;
import com.melnovio.svpn.activity.TikMainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.net.ServerSocket;

/** The product URL is down: the app started from the launcher moves to a backup host of its settings. */
@RunWith(RobolectricTestRunner.class)
public class HostChoiceTest {
    private static ServerSocket product;
    private final AppRunner runner = new AppRunner();

    @BeforeClass
    public static void productDown() throws Exception {
        // the product URL's port takes each connection and closes it at once
        product = BackendTestSupport.downServer(BackendTestSupport.PORT);
        // AppRunner keeps this server for the rest of the JVM. Later AppRunner.server() calls
        // return it rather than one on PORT.
        AppRunner.server(18443); // the first backup host of R.array.backup_hosts
    }

    @AfterClass
    public static void release() throws Exception {
        product.close();
        AppRunner.release();
    }

    @After
    public void close() {
        runner.close();
    }

    @Test
    public void whenTheProductUrlFailsABackupHostIsUsed() {
        // A null prepare result means no consent dialog is needed, so tapping connect proceeds
        // without user interaction.
        ShadowVpnService.setPrepareResult(null);
        TikMainActivity main = runner.launch(TikMainActivity.class);
        // Waits for the IP row to appear, allowing up to 60 s for the failing attempts on the
        // product URL before the backup host is chosen.
        runner.runUntil(() -> main.findViewById(R.id.ll_ip).getVisibility() == View.VISIBLE, 60_000);
        assertEquals("https://127.0.0.1:18443/api/1", ApiUrls.apiBaseUrl);
        assertEquals("Your IP: 127.0.0.1", text(main, R.id.tv_ip));

        // Counting sessions before the tap lets the assertion below show that connecting opened at
        // least one new session on the backup server.
        int sessions = AppRunner.server().sessions().size();
        main.findViewById(R.id.fl_connect).performClick();
        runner.runUntil(() -> "Connected".equals(text(main, R.id.tv_connect_status)), 30_000);
        assertTrue(AppRunner.server().sessions().size() > sessions);
    }
}
