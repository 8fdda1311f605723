/*
 * Tests the Shadowsocks path in three ways. The first wires a ShadowsocksVpnConnector to a service
 * built by Robolectric and registers its binder by hand so the connector's bindService gets it. It
 * then starts a line, checks the local proxy, route, written config and notification, and stops
 * twice. The second shows that starting with no bind posts a VpnErrorEvent on the EventBus. The
 * third drives the service through its AIDL interface and checks it connects, keeps the ss process
 * alive and leaves out only an installed direct app.
 */
package com.melnovio.vpn.ss;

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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import app.proxy.LocalProxyManager;
import app.proxy.ProxyModels;
import app.proxy.VpnErrorEvent;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.FobSs;
import com.dralarex.shadowsocks.IShadowsocksService;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.dralarex.shadowsocks.database.SsConfig;
import com.dralarex.shadowsocks.operator.SsOperator;
import com.melnovio.network.BackendTestSupport;
import com.melnovio.network.entity.BoostInfo;
import com.melnovio.vpn.NotifierProvider;
import com.melnovio.vpn.VpnNotification;
import com.melnovio.vpn_manager.VpnTestHost;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.file.Files;

import config.ClashProfile;

@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestSupport.App.class, shadows = ShadowTunBuilder.class)
public class ShadowsocksVpnConnectorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by on() once this object is registered on the EventBus; null until an error event
     * arrives.
     */
    private VpnErrorEvent error;

    @Subscribe
    public void on(VpnErrorEvent event) {
        error = event;
    }

    @Test
    public void connectorBindsTheServiceStartsAndStopsIt() throws Exception {
        // The host collects the proxy events that first() reads back by type.
        VpnTestHost host = new VpnTestHost();
        // A null prepare result means consent is already given, so no consent activity is started.
        ShadowVpnService.setPrepareResult(null);
        ShadowsocksVpnConnector connector = new ShadowsocksVpnConnector();
        connector.init(app, true, Activity.class, Activity.class, new NotifierProvider(VpnNotification.DefaultNotifierFactory.class));
        Intent bind = new Intent(app, ShadowsocksVpnService.class).setAction(Constants.Action.SERVICE);
        // The service is created and its binder registered with the shadow application, so a
        // bindService for that component is answered with this binder.
        ServiceController<ShadowsocksVpnService> service = Robolectric.buildService(ShadowsocksVpnService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShadowsocksVpnService.class),
                service.get().onBind(bind));
        connector.bindService(app);

        // The written config must carry this server and port; the line goes in as the profile's
        // only entry.
        BoostInfo line = new BoostInfo();
        line.server = "127.0.0.1";
        line.port = 8388;
        line.method = "aes-256-gcm";
        line.password = "us1-secret";
        line.protocolType = "SS";
        ClashProfile profile = new ClashProfile("US 1", "google");
        profile.addBoostInfo(line);
        connector.setConfig(profile);
        connector.startVpn();
        // startVpn only requests the service start. Robolectric records the request without
        // running it, so the test checks the component and then delivers the start command itself.
        assertEquals(ShadowsocksVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.startCommand(0, 1);
        // An EnabledFlag among the host's events marks the connection as up.
        host.runUntil(() -> host.first(ProxyModels.EnabledFlag.class) != null);

        assertTrue(LocalProxyManager.isProxyRunning());
        assertEquals(Constants.Default.LOCAL_PORT, LocalProxyManager.getLocalPort());
        // One default route sends all traffic through the tunnel. The list is static, so anything
        // left over from another test would show here.
        assertEquals("[0.0.0.0/0]", ShadowTunBuilder.routes.toString());
        // The profile's line must be written to ss-local-vpn.conf in the app's files with its
        // address and port.
        String conf = new String(Files.readAllBytes(new File(app.getFilesDir(), "ss-local-vpn.conf").toPath()));
        assertTrue(conf, conf.contains("\"server\": \"127.0.0.1\", \"server_port\": 8388"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's title is the profile name and its text is Connected.
        Notification notification = shadowOf(nm).getNotification(10001);
        assertNotNull(notification);
        assertEquals("US 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Connected", notification.extras.getString(Notification.EXTRA_TEXT));

        // The first stop returns true. The repeat after the wait returns false because nothing is
        // left to stop.
        assertTrue(connector.stopVpn());
        // Stopped means a Flags event, the local proxy down and the notification removed, all
        // awaited together in one condition.
        host.runUntil(() -> host.first(ProxyModels.Flags.class) != null && !LocalProxyManager.isProxyRunning()
                && shadowOf(nm).getNotification(10001) == null);
        assertFalse(connector.stopVpn());
        // No ErrorInfo event across the whole start and stop.
        assertNull(host.first(ProxyModels.ErrorInfo.class));
    }

    @Test
    public void startBeforeTheBindReportsAnError() throws Exception {
        // Registered before startVpn so on() can receive the error event.
        EventBus.getDefault().register(this);
        // No init and no bindService, so the connector has no service when startVpn runs.
        ShadowsocksVpnConnector connector = new ShadowsocksVpnConnector();
        connector.setConfig(new ClashProfile("US 1", "google"));
        connector.startVpn();
        assertNotNull(error);
    }

    @Test
    public void serviceStartsTheDnsProcessesAndLeavesOutEachInstalledDirectApp() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // FobSs.init takes the application and two activity classes, the same arguments
        // connector.init received in the first test.
        FobSs.init(app, Activity.class, Activity.class);
        PackageInfo direct = new PackageInfo();
        direct.packageName = "com.example.direct";
        // Installed in the shadow package manager so ShadowTunBuilder's lookup finds it.
        shadowOf(app.getPackageManager()).installPackage(direct);
        Intent bind = new Intent(app, ShadowsocksVpnService.class).setAction(Constants.Action.SERVICE);
        ServiceController<ShadowsocksVpnService> service = Robolectric.buildService(ShadowsocksVpnService.class, bind).create();
        // Talks to the service through its AIDL stub, with no connector in between.
        IShadowsocksService ss = IShadowsocksService.Stub.asInterface(service.get().onBind(bind));
        SsConfig config = new SsConfig("US 1", "127.0.0.1", "us1-secret", "aes-256-gcm", 8388);
        config.isSupportApp = true;
        config.isKillSwitch = true; // no live probes
        config.route_path = Constants.Route_PATH.ALL;
        // DNS not over UDP (the default), and a direct app that isn't installed ahead of one that is
        config.directApps = "com.example.missing,com.example.direct";
        // start only begins the connection; the loop below waits for it.
        ss.start(config);
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 20 ms of real time until CONNECTED or a ten-second deadline. A timeout then
        // shows up as a state mismatch in the assert.
        while (ss.getState() != Constants.State.CONNECTED && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(Constants.State.CONNECTED, ss.getState());
        assertTrue(SsOperator.get().isSsProcessAlive());
        // com.example.missing makes the builder throw, yet com.example.direct, listed after it,
        // must still be left out, so the service has to continue past that failure.
        assertTrue(ShadowTunBuilder.disallowed.toString(), ShadowTunBuilder.disallowed.contains("com.example.direct"));
        ss.stop();
        // routes is static, and clearing it keeps the first test's exact-list check from seeing
        // this test's route.
        ShadowTunBuilder.routes.clear();
    }
}
