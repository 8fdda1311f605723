package com.melnovio.network;

import static com.melnovio.network.BackendTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnovio.network.entity.line.RegionList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestSupport.App.class)
public class LineManagerTest {

    @Test
    public void regionsAreFetchedAutoComesFirstAndTheChoiceSurvivesARestart() throws Exception {
        BackendServer server = BackendTestSupport.startServer(BackendTestSupport.PORT);
        try {
            BackendTestSupport.startApp();
            LineManager lines = LineManager.getInstance();
            assertTrue(lines.getCurrentRegion().isAuto());
            lines.refreshRegions();
            idleUntil(lines::hasRegions);
            List<RegionList.Region> regions = lines.getRegionList();
            assertEquals("United States", regions.get(0).getName());
            // the auto region holds the free lines of every region
            assertEquals(2, lines.getAutoRegion().getLines().size());
            assertTrue(lines.getCurrentRegion().isAuto());

            lines.selectRegion(regions.get(0));
        } finally {
            server.stop();
        }

        BackendTestSupport.startApp();
        RegionList.Region restored = LineManager.getInstance().getCurrentRegion();
        assertEquals("United States", restored.getName());
        assertFalse(restored.isAuto());
        assertEquals(2, restored.getLines().size());
    }
}
