/*
 * Checks two behaviors of DnsHostManager. The IP query launched by testOnAppBack must finish and
 * leave the connection state reporting connected. hasTrustedPrefix must keep answering while
 * addAppHost adds prefixes from another thread.
 */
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
        hosts.testOnAppBack();
        // idleUntil keeps the app running until observeConnected yields true.
        idleUntil(() -> hosts.getConnectionState().observeConnected().blockingGet());
    }

    /** Prefixes added on one thread while another searches them. */
    @Test
    public void trustedPrefixesAreSearchedWhileAdded() throws Exception {
        DnsHostManager hosts = new DnsHostManager();
        Thread adder = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                hosts.addAppHost("https://h" + i + ".example/api/1/ip");
            }
        });
        adder.start();
        while (adder.isAlive()) {
            // None of the added hosts matches other.example, so every lookup must answer false
            // even while an insert is in progress.
            assertFalse(hosts.hasTrustedPrefix("https://other.example/api/1/ip"));
        }
    }
}
