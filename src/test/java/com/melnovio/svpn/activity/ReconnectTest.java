/*
 * Starts a connect, cancels it while its request is pending, and connects again at once. The app
 * must end connected and tracked, and must still send its package report.
 */
package com.melnovio.svpn.activity;

import static com.melnovio.svpn.activity.StartTest.text;
import static org.junit.Assert.assertTrue;

import com.melnovio.core.Starter;
import com.melnovio.core.app.AppState;
import com.melnovio.svpn.AppRunner;
import com.melnovio.svpn.AppTest;
import com.melnovio.svpn.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

/** A connect cancelled while its request is pending, then a connect at once: the new one is tracked. */
public class ReconnectTest extends AppTest {

    @Test
    public void theCancelledAttemptsLateErrorLeavesTheNewConnectionTracked() {
        ShadowVpnService.setPrepareResult(null); // the user allows the VPN
        TikMainActivity main = runner.launch(TikMainActivity.class);
        main.findViewById(R.id.fl_connect).performClick();
        // Cancels the first attempt while its request is in flight, so its late result arrives
        // after the second click below.
        Starter.INSTANCE.cancelIfBusy();
        main.findViewById(R.id.fl_connect).performClick();
        runner.runUntil(() -> "Connected".equals(text(main, R.id.tv_connect_status)), 30_000);

        assertTrue(AppState.getInstance().isConnected());
        // The package report must still reach the server after the cancelled attempt.
        runner.runUntil(() -> !AppRunner.server().reportLogs("client_package").isEmpty(), 10_000);
    }
}
