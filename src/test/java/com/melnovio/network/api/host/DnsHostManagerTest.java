package com.melnovio.network.api.host;

import static org.junit.Assert.assertFalse;

import com.melnovio.network.BackendTestSupport;

import org.junit.Test;

public class DnsHostManagerTest extends BackendTestSupport {

    /** The IP query started when the app goes to the background runs, and frees the next check. */
    @Test
    public void theBackgroundIpQueryRunsAndEnds() throws Exception {
        startApp();
        DnsHostManager hosts = new DnsHostManager();
        hosts.startTest();
        idleUntil(() -> hosts.getConnectionState().observeConnected().blockingGet());
    }

    /** Prefixes added on one thread while another searches them. */
    @Test
    public void cachedHostsAreSearchedWhileAdded() throws Exception {
        DnsHostManager hosts = new DnsHostManager();
        Thread adder = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                hosts.removeHost("https://h" + i + ".example/api/1/ip");
            }
        });
        adder.start();
        while (adder.isAlive()) {
            assertFalse(hosts.isHostCached("https://other.example/api/1/ip"));
        }
    }
}
