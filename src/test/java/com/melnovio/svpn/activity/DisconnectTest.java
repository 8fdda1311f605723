/*
 * Connects through ConnectTest.connect, then taps the same button again. It checks that the app is
 * disconnected, that the labels revert, and that a bandwidth report reaches the server.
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

import org.junit.Test;

/** Job 3: tapping the connect button again disconnects; the report follows. */
public class DisconnectTest extends AppTest {

    @Test
    public void tappingAgainDisconnects() throws Exception {
        TikMainActivity main = ConnectTest.connect(runner);
        main.findViewById(R.id.fl_connect).performClick();
        runner.runUntil(() -> "Not connected".equals(text(main, R.id.tv_connect_status)), 10_000);

        assertFalse(Starter.INSTANCE.isConnected());
        assertEquals("Connect", text(main, R.id.loading_inner));
        // The IP label goes back from the VPN server's address to 127.0.0.1.
        assertEquals("Your IP: 127.0.0.1", text(main, R.id.tv_ip));
        // The bandwidth report arrives after the status has changed, so it is awaited separately
        // with its own 10 s limit.
        runner.runUntil(() -> !AppRunner.server().reportLogs("client_bandwidth").isEmpty(), 10_000);
    }
}
