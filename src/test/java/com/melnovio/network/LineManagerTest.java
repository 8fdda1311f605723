/*
 * Checks LineManager's region list: fetching and ordering, restoring the chosen region after a
 * restart with the server down, tolerating a cached region whose line list is null, and the
 * equality rules for lines and regions.
 */
package com.melnovio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lzy.okgo.OkGo;
import com.melnovio.network.entity.line.CountryRegionLines;
import com.melnovio.network.entity.line.RegionList;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.proxy.ProxyNodeImpl;

public class LineManagerTest extends BackendTestSupport {

    @Test
    public void regionsAreFetchedAutoComesFirstAndTheChoiceSurvivesARestart() throws Exception {
        startApp();
        LineManager lines = LineManager.getInstance();
        // Before any fetch the current region is already the auto region.
        assertTrue(lines.getCurrentRegion().isAuto());
        lines.refreshRegions();
        idleUntil(lines::hasRegions);
        List<RegionList.Region> regions = lines.getRegionList();
        assertEquals("United States", regions.get(0).getName());
        // the auto region holds the free lines of every region
        assertEquals(2, lines.getAutoRegion().getLines().size());
        assertTrue(lines.getCurrentRegion().isAuto());

        // selectRegion stores the choice, so the next start restores it, with its two lines,
        // without the server.
        lines.selectRegion(regions.get(0));
        server.stop();

        startApp();
        RegionList.Region restored = LineManager.getInstance().getCurrentRegion();
        assertEquals("United States", restored.getName());
        assertFalse(restored.isAuto());
        assertEquals(2, restored.getLines().size());
    }

    @Test
    public void aRegionThatCameWithoutALineListAddsNoLines() throws Exception {
        startApp();
        LineManager lines = LineManager.getInstance();
        // A first successful fetch leaves the response in OkGo's cache, which is edited below.
        BackendTestSupport.<List<CountryRegionLines.Country>>result(o -> lines.fetchCountries(o, null));
        // the catalogue kept for a failed request, its first region without a line list
        SharedPreferences cache = OkGo.getInstance().getCache();
        // Only entries whose key contains category_country_region are rewritten, and commit writes
        // the change before the next fetch reads it.
        for (Map.Entry<String, ?> e : cache.getAll().entrySet()) {
            if (e.getKey().contains("category_country_region")) {
                JsonObject data = JsonParser.parseString((String) e.getValue()).getAsJsonObject();
                data.getAsJsonArray("countries").get(0).getAsJsonObject().getAsJsonArray("regions").get(0)
                        .getAsJsonObject().add("lines", JsonNull.INSTANCE);
                cache.edit().putString(e.getKey(), data.toString()).commit();
            }
        }
        server.stop();
        // With the server stopped, the second fetch is answered from the edited cache: all three
        // regions still load, and the lines total 2.
        BackendTestSupport.<List<CountryRegionLines.Country>>result(o -> lines.fetchCountries(o, null));
        assertEquals(3, lines.getRegionList().size());
        assertEquals(2, lines.getAllLines().size());
    }

    @Test
    public void equalLinesAndRegionsCompareEqual() {
        // fresh lines: neither sorts before the other
        ProxyNodeImpl node = new ProxyNodeImpl();
        ProxyNodeImpl other = new ProxyNodeImpl();
        // Two new nodes compare equal; setting avgRttMs to 1 on one puts the untouched node first
        // (-1), and the reverse call gives 1.
        assertEquals(0, node.compareTo(other));
        other.setAvgRttMs(1);
        assertEquals(-1, node.compareTo(other));
        assertEquals(1, other.compareTo(node));

        RegionList.Region region = new RegionList.Region("Germany");
        RegionList.Region same = new RegionList.Region("Germany");
        region.regionId = same.regionId = 3;
        // Regions with the same name and id count as one in a HashSet, so equals and hashCode
        // agree for them.
        assertEquals(1, new HashSet<>(List.of(region, same)).size());
    }
}
