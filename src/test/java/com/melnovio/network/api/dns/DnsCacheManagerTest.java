/*
 * Stresses DnsCacheManager with two threads. One thread repeatedly sorts the cached address list
 * of one host while the test thread keeps replacing another host's entry. The test has no
 * assertion: it ends when the sorter thread ends, and an exception on the test thread fails it.
 */
package com.melnovio.network.api.dns;

import com.melnovio.network.BackendTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestSupport.App.class)
public class DnsCacheManagerTest {

    /** One host's answer is saved while another host's addresses are sorted. */
    @Test
    public void anUpdateIsSavedWhileAnotherHostIsSorted() throws Exception {
        DnsCacheManager cache = new DnsCacheManager();
        List<InetAddress> addresses = new ArrayList<>();
        // This builds 2000 distinct addresses of the form 127.1.x.y, with x = i >> 8 and y the low
        // byte; for example, i = 300 gives 127.1.1.44. Each sort therefore has real work and lasts
        // long enough to overlap the updates.
        for (int i = 0; i < 2000; i++) {
            addresses.add(InetAddress.getByAddress(new byte[]{127, 1, (byte) (i >> 8), (byte) i}));
        }
        cache.updateCache("a.example", new DnsInfo.DnsAddress("a.example", addresses));
        Thread sorter = new Thread(() -> {
            for (int i = 0; i < 500; i++) {
                cache.sortAddresses("a.example", Comparator.comparing(InetAddress::getHostAddress));
            }
        });
        sorter.start();
        while (sorter.isAlive()) {
            // The singleton list is copied into a new ArrayList so this entry holds a mutable
            // list, like the one for a.example.
            cache.updateCache("b.example", new DnsInfo.DnsAddress("b.example",
                    new ArrayList<>(Collections.singletonList(InetAddress.getLoopbackAddress()))));
        }
    }
}
