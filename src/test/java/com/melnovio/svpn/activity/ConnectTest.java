/*
 * Connects from the main screen and checks the app's state and the server's records together.
 * Starter must report connected, the button and IP labels must change, a user must exist and a new
 * active session must be open. connect is shared with DisconnectTest.
 */
package com.melnovio.svpn.activity;

import static com.melnovio.svpn.activity.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnovio.core.Starter;
import com.melnovio.svpn.AppRunner;
import com.melnovio.svpn.AppTest;
import com.melnovio.svpn.R;
import com.melnovio.vpn_manager.VpnManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

/** Job 2: the connect button registers, fetches the regions and the config, and connects. */
public class ConnectTest extends AppTest {

    /**
     * Launches the app and taps the connect button, then waits up to 30 s for the status label to
     * read "Connected"; on timeout the runner throws AssertionError.
     */
    static TikMainActivity connect(AppRunner runner) {
        ShadowVpnService.setPrepareResult(null); // the user allows the VPN
        TikMainActivity main = runner.launch(TikMainActivity.class);
        main.findViewById(R.id.fl_connect).performClick();
        runner.runUntil(() -> "Connected".equals(text(main, R.id.tv_connect_status)), 30_000);
        return main;
    }

    @Test
    public void connectButtonConnects() throws Exception {
        // Sessions are counted before connecting, so get(sessions) below is the first session this
        // test created.
        int sessions = AppRunner.server().sessions().size();
        TikMainActivity main = connect(runner);

        assertTrue(Starter.INSTANCE.isConnected());
        assertEquals("Connected", text(main, R.id.loading_inner));
        // Once connected, the IP label shows the VPN server's address.
        assertEquals("Your IP: " + VpnManager.getInstance().getServerAddress(), text(main, R.id.tv_ip));
        assertFalse(AppRunner.server().users().isEmpty());
        assertTrue(AppRunner.server().sessions().size() > sessions);
        assertTrue(AppRunner.server().sessions().get(sessions).isActive());
    }
}
