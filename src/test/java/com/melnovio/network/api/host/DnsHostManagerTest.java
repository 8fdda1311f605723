package com.melnovio.network.api.host;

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
}
