/*
 * Feeds one TrafficRecorder two profile sessions and checks the memo each leaves. takeStoredMemo
 * hands a memo out once and then returns null. The second session's peaks start fresh instead of
 * keeping the first session's larger values.
 */
package com.melnovio.vpn.clash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import app.proxy.ProxyModels;

import com.github.kr328.clash.common.util.Traffic;
import com.melnovio.network.BackendTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestSupport.App.class)
public class TrafficRecorderTest {
    /**
     * Memo fields come back as multiples of this: packing 5 * UNIT reads back as 5.
     */
    private static final long UNIT = 100 * 1024;

    @Test
    public void eachSessionReportsItsOwnPeaksOnce() {
        Application app = RuntimeEnvironment.getApplication();
        TrafficRecorder recorder = new TrafficRecorder();
        recorder.onProfileLoaded(app, UUID.randomUUID(), "a");
        // The first packed pair is the current rate and the second the running total. In each
        // pair, the first value is upload and the second download: 3 and 5 become topUpload 3 and
        // topDownload 5, and 30 and 50 become the totals.
        recorder.onTraffic(app, Traffic.pack(3 * UNIT, 5 * UNIT), Traffic.pack(30 * UNIT, 50 * UNIT));
        ProxyModels.ServerNode first = TrafficRecorder.takeStoredMemo();
        assertEquals(5, first.topDownload);
        assertEquals(3, first.topUpload);
        assertEquals(50, first.downloadTotal);
        assertEquals(30, first.uploadTotal);
        // A second take with no new traffic yields null, so each memo is reported once.
        assertNull(TrafficRecorder.takeStoredMemo());

        recorder.onProfileLoaded(app, UUID.randomUUID(), "b");
        // Peaks 1 and 2 are below the first session's 3 and 5, so reading them back shows the new
        // profile reset the peaks.
        recorder.onTraffic(app, Traffic.pack(UNIT, 2 * UNIT), Traffic.pack(UNIT, 2 * UNIT));
        ProxyModels.ServerNode second = TrafficRecorder.takeStoredMemo();
        assertEquals(2, second.topDownload);
        assertEquals(1, second.topUpload);
    }
}
