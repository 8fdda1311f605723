package com.melnovio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnovio.network.entity.line.RegionList;

import org.junit.Test;

import java.util.List;

public class LineManagerTest extends BackendTestSupport {

    @Test
    public void regionsAreFetchedAutoComesFirstAndTheChoiceSurvivesARestart() throws Exception {
        startApp();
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
        server.stop();

        startApp();
        RegionList.Region restored = LineManager.getInstance().getCurrentRegion();
        assertEquals("United States", restored.getName());
        assertFalse(restored.isAuto());
        assertEquals(2, restored.getLines().size());
    }
}
