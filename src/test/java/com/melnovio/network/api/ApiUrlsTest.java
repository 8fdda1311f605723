/*
 * Checks that ApiUrls recomputes its API and log base URLs on every switch, whether made by
 * switchUrl or by setBestUrl naming a saved host.
 */
package com.melnovio.network.api;

import static org.junit.Assert.assertEquals;

import com.melnovio.network.BackendTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The API base URL follows each switch, not only the first (no network: nothing else switches here). */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestSupport.App.class)
public class ApiUrlsTest {

    @Test
    public void eachSwitchMovesTheApiBaseUrl() throws Exception {
        // Starts with no current URL and no switch in progress.
        BackendTestSupport.restart();
        ApiUrls.init(RuntimeEnvironment.getApplication());
        ApiUrls.saveBestUrl("https://localhost:8443", 20); // a speed test's fastest URL
        ApiUrls.switchUrl("https://127.0.0.1:18443");      // a host round's best backup
        assertEquals("https://127.0.0.1:18443/api/1", ApiUrls.apiBaseUrl);
        // setBestUrl is given only the host and picks the URL that saveBestUrl stored earlier for
        // that host.
        ApiUrls.setBestUrl("localhost");                    // a manual switch back
        assertEquals("https://localhost:8443/api/1", ApiUrls.apiBaseUrl);
        ApiUrls.switchUrl("https://127.0.0.1:18444");
        // The log base uses /api/2 where the API base uses /api/1.
        assertEquals("https://127.0.0.1:18444/api/2", ApiUrls.logBaseUrl);
    }
}
