/*
 * Runs VpnManager against a local BackendServer with the clash engine. It covers connecting, the
 * profile and notification a connect leaves, the two ways to stop, three error paths, and
 * cancelling during the config fetch. setUp starts the server and app, creates a VpnTestHost to
 * collect proxy events, initialises the manager and logs in. It waits for a user id so each test
 * starts as a known user. connect() waits for either EnabledFlag or ErrorInfo, so a failed connect
 * ends the wait and the test's own asserts report it.
 */
package com.melnovio.vpn_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;

import androidx.activity.ComponentActivity;

import app.proxy.LocalProxyManager;
import app.proxy.ProxyModels;

import com.melnovio.network.BackendTestSupport;
import com.melnovio.network.LineManager;
import com.melnovio.network.UserSession2;
import com.melnovio.network.entity.line.RegionList;
import com.melnovio.vpn.clash.TrafficRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestSupport.App.class)
public class VpnManagerTest {
    private BackendServer server;
    private VpnTestHost host;
    private ComponentActivity activity;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = BackendTestSupport.startServer(BackendTestSupport.PORT);
        BackendTestSupport.startApp();
        host = new VpnTestHost();
        VpnManager.init(app, Activity.class, Activity.class, true);
        activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        UserSession2.getInstance().loginOrRefresh();
        // Login runs in the background, and a non-zero user id is taken as the sign it finished.
        host.runUntil(() -> UserSession2.getInstance().getUserId() != 0);
        // Consent is granted for every test unless the test sets a prepare intent itself, as
        // errorsArePostedWithTheirMessage does.
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        server.stop();
    }

    private void connect() throws InterruptedException {
        VpnManager.getInstance().connectRegion(null, activity, true, new CancellationSignal());
        // Either event ends the wait, connected or failed.
        host.runUntil(() -> host.first(ProxyModels.EnabledFlag.class) != null || host.first(ProxyModels.ErrorInfo.class) != null);
    }

    @Test
    public void connectWritesTheProfileStartsClashAndShowsTheLine() throws Exception {
        connect();
        assertNull(host.first(ProxyModels.ErrorInfo.class));
        // NameHolder must be the first event posted.
        assertTrue(host.events.get(0) instanceof ProxyModels.NameHolder);
        assertTrue(LocalProxyManager.isProxyRunning());
        // 7899 is the local proxy port, and the same value must appear as mixed-port in the
        // written YAML.
        assertEquals(7899, LocalProxyManager.getLocalPort());
        assertEquals("127.0.0.1", VpnManager.getInstance().getServerAddress());
        File profiles = new File(app.getFilesDir(), "profiles");
        // Reads config.yaml from the first entry under profiles; it must name the server and the
        // port.
        String yaml = new String(java.nio.file.Files.readAllBytes(profiles.listFiles()[0].toPath().resolve("config.yaml")));
        assertTrue(yaml, yaml.contains("server: 127.0.0.1") && yaml.contains("mixed-port: 7899"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(10001);
        assertNotNull(notification);
        // The title is the selected line's name from LineManager, not a fixed string.
        assertEquals(LineManager.getInstance().getSelectedName(),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Connected", notification.extras.getString(Notification.EXTRA_TEXT));

        // stopServices stops the line, not starts it again
        VpnManager.getInstance().stopServices();
        // A Flags event marks the stop.
        host.runUntil(() -> host.first(ProxyModels.Flags.class) != null);
        assertFalse(LocalProxyManager.isProxyRunning());
    }

    @Test
    public void stopAllServicesStopsClashAndSendsTheTraffic() throws Exception {
        connect();
        // the engine's first traffic sample
        host.runUntil(() -> TrafficRecorder.readStoredMemo() != null);
        assertTrue(VpnManager.getInstance().stopAllServices());
        host.runUntil(() -> host.first(ProxyModels.Flags.class) != null);
        assertFalse(LocalProxyManager.isProxyRunning());
        // Stopping clears the server address to an empty string.
        assertEquals("", VpnManager.getInstance().getServerAddress());
        // The traffic is reported after the stop, under the client_bandwidth log kind.
        host.runUntil(() -> !server.reportLogs("client_bandwidth").isEmpty());
    }

    @Test
    public void errorsArePostedWithTheirMessage() throws Exception {
        // no config: the chosen region's only line is down
        RegionList.Region germany = new RegionList.Region("Germany");
        germany.regionId = 3;
        germany.isFree = true;
        VpnManager.getInstance().connectRegion(germany, activity, false, new CancellationSignal());
        host.runUntil(() -> host.first(ProxyModels.ErrorInfo.class) != null);
        // Each error path posts its own message value: GetConf here, then Preparer and CImpl
        // below. Detail must be filled in.
        assertEquals("GetConf", host.first(ProxyModels.ErrorInfo.class).message);
        assertNotNull(host.first(ProxyModels.ErrorInfo.class).detail);

        // consent refused
        host.events.clear();
        // With events cleared above, a non-null prepare intent makes the manager ask for consent
        // by starting an activity for result. The shadow records that start instead of showing
        // anything.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        VpnManager.getInstance().connectRegion(null, activity, true, new CancellationSignal());
        ShadowActivity shadowActivity = shadowOf(activity);
        host.runUntil(() -> shadowActivity.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowActivity.getNextStartedActivityForResult();
        // Answering RESULT_CANCELED acts as a refusal, which must become a Preparer error.
        shadowActivity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        host.runUntil(() -> host.first(ProxyModels.ErrorInfo.class) != null);
        assertEquals("Preparer", host.first(ProxyModels.ErrorInfo.class).message);

        // the engine stops with a cause
        host.events.clear();
        ShadowVpnService.setPrepareResult(null);
        // Consent is granted again so this connect reaches the engine.
        connect();
        // onRevoke on the live tunnel service must end in a CImpl error whose detail names the
        // revoked permission.
        host.tun.get().onRevoke();
        host.runUntil(() -> host.first(ProxyModels.ErrorInfo.class) != null);
        assertEquals("CImpl", host.first(ProxyModels.ErrorInfo.class).message);
        assertEquals("VPN permission revoked", host.first(ProxyModels.ErrorInfo.class).detail);
    }

    @Test
    public void cancellingWhileTheConfigIsFetchedStopsTheAttempt() throws Exception {
        CancellationSignal signal = new CancellationSignal();
        VpnManager.getInstance().connectRegion(null, activity, true, signal);
        // A posted NameHolder means the attempt is under way, so cancelling now lands during the
        // config fetch.
        host.runUntil(() -> host.first(ProxyModels.NameHolder.class) != null);
        signal.cancel();
        // The server still answers, and a session there shows the fetch completed despite the
        // cancel.
        host.runUntil(() -> server.sessions().size() > 0);
        long answered = System.currentTimeMillis();
        // One more second gives a late answer time to start the engine, which a working cancel
        // must prevent.
        host.runUntil(() -> System.currentTimeMillis() - answered > 1000);
        assertNull(host.first(ProxyModels.EnabledFlag.class));
        // No tunnel service, no EnabledFlag and no profiles directory: nothing after the fetch
        // ran.
        assertNull(host.tun);
        assertFalse(new File(app.getFilesDir(), "profiles").exists());
    }
}
