/*
 * Checks warm starts around the home key. Back within three seconds shows no splash, while back
 * after ten and a half seconds shows it again and returns to the same main activity. It also
 * checks the notification permission request at launch, and that back on the main screen opens an
 * ad over it without finishing it.
 */
package com.melnovio.svpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.KeyEvent;

import com.melnovio.common.ad.AdManager;
import com.melnovio.svpn.AppRunner;
import com.melnovio.svpn.AppTest;

import org.junit.Test;

import java.util.Collections;

/** Job 8: back after more than ten seconds shows the splash again; the permission ask; the back key. */
public class WarmStartTest extends AppTest {

    @Test
    public void backAfterTenSecondsShowsTheSplashAgain() {
        TikMainActivity main = runner.launch(TikMainActivity.class);
        // The first permission the main screen asks for must be POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(AdManager.getInstance().isAdEnabled());

        runner.home();
        runner.run(3_000);
        runner.reopen();
        runner.run(200);
        // Counts every splash start so far: the one from launch, with none added by the short
        // absence.
        assertEquals(1, Collections.frequency(runner.started, TikSplashActivity.class));

        runner.home();
        // 10.5 seconds is just past the ten-second limit, so the next reopen counts as a return
        // after a long absence.
        runner.run(10_500);
        runner.reopen();
        runner.waitFor(TikSplashActivity.class, 2_000);
        assertEquals(2, Collections.frequency(runner.started, TikSplashActivity.class));
        // The same instance must come back, so the splash returns to the existing main screen
        // instead of creating a new one.
        assertEquals(main, runner.waitFor(TikMainActivity.class, 15_000));

        // the back key shows the back-home ad over the main screen
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        runner.run(500);
        // Back must leave an ad activity on top while the main screen stays alive.
        assertTrue(AdManager.getInstance().isAdActivity(runner.top()));
        assertFalse(main.isFinishing());
    }
}
