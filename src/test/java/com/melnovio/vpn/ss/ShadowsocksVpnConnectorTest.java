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

import app.proxy.LocalProxyManager;
import app.proxy.ProxyModels;

import com.dralarex.shadowsocks.Constants;
import com.dralarex.shadowsocks.ShadowsocksVpnService;
import com.melnovio.network.BackendTestSupport;
import com.melnovio.network.entity.BoostInfo;
import com.melnovio.vpn.NotifierProvider;
import com.melnovio.vpn.VpnNotification;
import com.melnovio.vpn_manager.VpnTestHost;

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

    @Test
    public void connectorBindsTheServiceStartsAndStopsIt() throws Exception {
        VpnTestHost host = new VpnTestHost();
        ShadowVpnService.setPrepareResult(null);
        ShadowsocksVpnConnector connector = new ShadowsocksVpnConnector();
        connector.init(app, true, Activity.class, Activity.class, new NotifierProvider(VpnNotification.DefaultNotifierFactory.class));
        Intent bind = new Intent(app, ShadowsocksVpnService.class).setAction(Constants.Action.SERVICE);
        ServiceController<ShadowsocksVpnService> service = Robolectric.buildService(ShadowsocksVpnService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ShadowsocksVpnService.class),
                service.get().onBind(bind));
        connector.bindService(app);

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
        assertEquals(ShadowsocksVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.startCommand(0, 1);
        host.runUntil(() -> host.first(ProxyModels.EnabledFlag.class) != null);

        assertTrue(LocalProxyManager.isProxyRunning());
        assertEquals(Constants.Default.LOCAL_PORT, LocalProxyManager.getLocalPort());
        assertEquals("[0.0.0.0/0]", ShadowTunBuilder.routes.toString());
        String conf = new String(Files.readAllBytes(new File(app.getFilesDir(), "ss-local-vpn.conf").toPath()));
        assertTrue(conf, conf.contains("\"server\": \"127.0.0.1\", \"server_port\": 8388"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(10001);
        assertNotNull(notification);
        assertEquals("US 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Connected", notification.extras.getString(Notification.EXTRA_TEXT));

        assertTrue(connector.stopVpn());
        host.runUntil(() -> host.first(ProxyModels.Flags.class) != null && !LocalProxyManager.isProxyRunning()
                && shadowOf(nm).getNotification(10001) == null);
        assertFalse(connector.stopVpn());
        assertNull(host.first(ProxyModels.ErrorInfo.class));
    }
}
