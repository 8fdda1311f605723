/*
 * Connects to the test server, opens the location list, checks its order and badges, filters it by
 * search, then picks a row and waits for a new server session. openList, click, rows and row are
 * shared helpers that ServerDownTest and VipLocationTest also call. They read rows by asking the
 * adapter to build each view afresh, so they see what the adapter would draw for a position. click
 * works only on a list that openList has already waited to fill.
 */
package com.melnovio.svpn.activity;

import static com.melnovio.svpn.activity.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnovio.core.Starter;
import com.melnovio.network.entity.line.RegionList;
import com.melnovio.svpn.AppRunner;
import com.melnovio.svpn.AppTest;
import com.melnovio.svpn.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 4: the location list from the server; picking a location while connected switches to it.
 */
public class LocationTest extends AppTest {

    @Test
    public void listSearchAndPickSwitchesTheLine() throws Exception {
        TikMainActivity main = ConnectTest.connect(runner);
        // Session count before the switch. The test ends only once the server has a new session,
        // which shows the pick reconnected and did not just relabel the screen.
        int sessions = AppRunner.server().sessions().size();

        ListView listView = openList(runner, main);
        RegionListActivity list = (RegionListActivity) runner.top();
        List<String> rows = rows(listView);
        // Row 0 is Free and row 1 the auto entry. Row 1 must also carry the check mark below,
        // since auto is the location the main screen starts with.
        assertEquals(RegionList.Region.getAutoName(), rows.get(1));
        assertEquals("Free", rows.get(0));
        // The whole row list goes into the failure message, so a wrong order shows every name at
        // once.
        assertTrue(rows.toString(), rows.indexOf("United States") < rows.indexOf("VIP"));
        assertTrue(rows.toString(), rows.indexOf("VIP") < rows.indexOf("Japan"));
        View us = row(listView, rows.indexOf("United States"));
        assertEquals(View.VISIBLE, us.findViewById(R.id.iv_free).getVisibility());
        assertEquals(View.GONE, us.findViewById(R.id.icon_vip).getVisibility());
        assertEquals(View.VISIBLE, row(listView, rows.indexOf("Japan")).findViewById(R.id.icon_vip).getVisibility());
        assertEquals(View.VISIBLE, row(listView, 1).findViewById(R.id.check).getVisibility());

        ((EditText) list.findViewById(R.id.et_search)).setText("jap");
        // The count is read right after setText with no run or wait, so the filter must apply at
        // once; "jap" must leave exactly one row.
        assertEquals(1, listView.getAdapter().getCount());
        ((EditText) list.findViewById(R.id.et_search)).setText("");

        // Picking a row while connected must return to the main screen and reconnect to the new
        // location.
        click(listView, "United States");
        runner.waitFor(TikMainActivity.class, 5_000);
        assertEquals("United States", text(main, R.id.location));
        runner.runUntil(() -> AppRunner.server().sessions().size() > sessions
                && Starter.INSTANCE.isConnected(), 30_000);
    }

    /** Opens the location list from the main screen and waits for the server's locations. */
    static ListView openList(AppRunner runner, TikMainActivity main) {
        main.findViewById(R.id.location_list).performClick();
        RegionListActivity list = runner.waitFor(RegionListActivity.class, 5_000);
        ListView listView = list.findViewById(R.id.list_view);
        // Waits for more than one row, which the test takes as the server's locations having
        // loaded.
        runner.runUntil(() -> listView.getAdapter().getCount() > 1, 10_000);
        return listView;
    }

    static void click(ListView listView, String name) {
        // Position and view are looked up by name on each call, because filtering or a reload can
        // move rows.
        int position = rows(listView).indexOf(name);
        listView.performItemClick(row(listView, position), position, 0);
    }

    private static List<String> rows(ListView listView) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Casts every row's R.id.name view to TextView, so every row layout, the Free row
            // included, must have that id.
            names.add(((TextView) row(listView, i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static View row(ListView listView, int position) {
        // A null convertView makes the adapter inflate a fresh view each call, detached from the
        // list; click passes that view to performItemClick.
        return listView.getAdapter().getView(position, null, listView);
    }
}
