package com.tordevio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;

import com.tordevio.core.crash.CrashFlag;
import com.tordevio.core.crash.CrashHandler;
import com.tordevio.core.entity.MacInfo;
import com.tordevio.core.util.PreferenceUtils;
import com.melnovio.network.BackendTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestSupport.App.class)
public class FobAppTest {

    @After
    public void resetPreferenceName() {
        PreferenceUtils.setPreferenceName("share_data");
    }

    private static void forgetCachedMac() throws Exception {
        Field field = MacInfo.class.getDeclaredField("macInfo");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void deviceIdStaysTheSameAcrossRestartsAndFromEitherCopy() throws Exception {
        forgetCachedMac();
        String mac = MacInfo.getInstance().mac;
        assertFalse(mac.isEmpty());

        forgetCachedMac();
        assertEquals(mac, MacInfo.getInstance().mac);

        // the preference copy is lost: the file copy gives the same id back, and both agree again
        PreferenceUtils.put("MacInfo", "");
        forgetCachedMac();
        assertEquals(mac, MacInfo.getInstance().mac);
        assertTrue(PreferenceUtils.get("MacInfo", "").contains(mac));
    }

    @Test
    public void secondaryProcessKeepsItsOwnPreferenceFile() {
        FobApp app = (FobApp) RuntimeEnvironment.getApplication();
        assertTrue(app.isMainProcess());

        ActivityManager.RunningAppProcessInfo vpn = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":vpn", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(vpn));
        app.onCreate();
        assertFalse(app.isMainProcess());

        CrashFlag.setLastCrash(true);
        assertTrue(app.getSharedPreferences("share_" + app.getPackageName() + ":vpn", Context.MODE_PRIVATE)
                .getBoolean("crashproxy_last_crash", false));
        assertFalse(app.getSharedPreferences("share_data", Context.MODE_PRIVATE)
                .getBoolean("crashproxy_last_crash", false));
        assertEquals("google", FobApp.channel);
    }

    @Test
    public void uncaughtCrashSetsTheFlagAndReachesThePreviousHandler() {
        AtomicReference<Throwable> seen = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.set(e));
        try {
            CrashHandler.install();
            assertFalse(CrashFlag.isLastCrash());
            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertTrue(CrashFlag.isLastCrash());
            assertSame(crash, seen.get());
            assertNotNull(FobApp.getAppContext());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
