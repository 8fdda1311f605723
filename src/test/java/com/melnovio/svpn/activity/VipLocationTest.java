/*
 * Connects once so the device is registered, waits for the server's user info to mark it expired,
 * then picks the VIP location Japan. The pick must be refused with a toast and leave the list
 * open. The main screen's location must not change, and the server must get no new session.
 */
package com.melnovio.svpn.activity;

import static com.melnovio.svpn.activity.LocationTest.click;
import static com.melnovio.svpn.activity.LocationTest.openList;
import static com.melnovio.svpn.activity.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.melnovio.network.UserSession2;
import com.melnovio.svpn.AppRunner;
import com.melnovio.svpn.AppTest;
import com.melnovio.svpn.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * A VIP location is refused to a new device that is not in trial. In its own JVM, so the device
 * is new and no connection of another test is still up when the connect button is tapped.
 */
public class VipLocationTest extends AppTest {

    @Test
    public void aNewDeviceIsRefusedAVipLocation() {
        TikMainActivity main = ConnectTest.connect(runner);
        // the first connect registers the device; the server's user info for it: expired, no trial
        runner.runUntil(() -> UserSession2.getInstance().getUserInfo().expired, 10_000);
        // Counted after registration and the first connect, so any extra session could only come
        // from the refused pick.
        int sessions = AppRunner.server().sessions().size();

        ListView listView = openList(runner, main);
        click(listView, "Japan");
        // A fixed second of run time with no condition, because the expected outcome is that
        // nothing changes.
        runner.run(1_000);
        assertEquals("This location is for VIP users", ShadowToast.getTextOfLatestToast());
        assertTrue(runner.top() instanceof RegionListActivity);
        // Only checks that the label is not Japan, so it holds whichever location the first
        // connect used.
        assertFalse("Japan".equals(text(main, R.id.location)));
        assertEquals(sessions, AppRunner.server().sessions().size());
    }
}
