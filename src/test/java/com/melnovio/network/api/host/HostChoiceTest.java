package com.melnovio.network.api.host;

import static com.melnovio.network.BackendTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;

import com.melnovio.network.AppConfig;
import com.melnovio.network.BackendTestSupport;
import com.melnovio.network.LineManager;
import com.melnovio.network.api.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestSupport.App.class)
public class HostChoiceTest {

    /** DnsHostManager lives for the process: a fresh start gets fresh host state. */
    private static void resetHosts() throws Exception {
        Object hosts = DnsHostManager.INSTANCE;
        for (Field f : DnsHostManager.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            Object v = f.get(hosts);
            if (v instanceof Collection) ((Collection<?>) v).clear();
            else if (v instanceof Map) ((Map<?, ?>) v).clear();
            else if (v instanceof HostManager) f.set(hosts, new HostManager());
            else if (!f.getType().isPrimitive()) f.set(hosts, null);
            else if (f.getType() == long.class) f.setLong(hosts, 0);
        }
    }

    @Test
    public void whenTheProductUrlFailsABackupHostFromTheSettingsIsUsed() throws Exception {
        BackendServer backup = BackendTestSupport.startServer(18443);
        // the product URL's port refuses every connection
        ServerSocket product = BackendTestSupport.downServer(BackendTestSupport.PORT);
        try {
            resetHosts();
            BackendTestSupport.startApp();
            // at start the product URL and the backup hosts are probed; the product URL does not
            // answer, so the API moves to the backup, which also gives the device's IP
            idleUntil(() -> ApiUrls.apiBaseUrl.equals("https://127.0.0.1:18443/api/1"));
            assertEquals("127.0.0.1", AppConfig.getInstance().getIpInfo().getIp());
            LineManager.getInstance().refreshRegions();
            idleUntil(LineManager.getInstance()::hasRegions);
        } finally {
            product.close();
            backup.stop();
        }
    }
}
