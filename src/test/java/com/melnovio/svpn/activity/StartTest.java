/*
 * Launches the main activity through the launcher path. It checks the first screen after the
 * splash: the idle connect state, the IP row and the auto location. text() is the helper the other
 * activity tests import to read any TextView by id.
 */
package com.melnovio.svpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.melnovio.network.entity.line.RegionList;
import com.melnovio.svpn.AppRunner;
import com.melnovio.svpn.AppTest;
import com.melnovio.svpn.R;

import org.junit.Test;

/** Job 1: the launcher opens the splash, then the main screen, idle, with the IP and location. */
public class StartTest extends AppTest {

    @Test
    public void launcherShowsSplashThenIdleMainScreen() {
        TikMainActivity main = runner.launch(TikMainActivity.class);
        // runner.started records activities in start order, and the splash must come first even
        // though launch returned the main screen.
        assertEquals(TikSplashActivity.class, runner.started.get(0));
        // the splash ad was shown, and it opened the main screen under itself
        assertTrue(main.getIntent().getBooleanExtra("isAdJump", false));
        TextView ip = main.findViewById(R.id.tv_ip);
        // The IP text is checked only after its row turns visible, which the test treats as the IP
        // having loaded.
        runner.runUntil(() -> main.findViewById(R.id.ll_ip).getVisibility() == View.VISIBLE, 10_000);

        assertEquals("Not connected", text(main, R.id.tv_connect_status));
        assertEquals("Connect", text(main, R.id.loading_inner));
        assertEquals("Your IP: 127.0.0.1", ip.getText().toString());
        assertEquals(RegionList.Region.getAutoName(), text(main, R.id.location));
    }

    /**
     * The cast throws ClassCastException if the id is not a TextView, and a NullPointerException
     * follows if the id is not in the activity's layout.
     */
    public static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
