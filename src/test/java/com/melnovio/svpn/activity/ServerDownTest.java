/*
 * Selects Germany, removes it from the test server's data, refetches the app's region list, then
 * taps connect three times to try each choice of the dialog that appears. The three choices are
 * cancel, the second choice (keep Germany) and the first (switch to auto). The server's countries
 * array is copied before the change and put back at the end, because removeFromServer edits that
 * array in place. The session count, taken after the removal, shows which choices really reached
 * the server.
 */
package com.melnovio.svpn.activity;

import static com.melnovio.svpn.activity.StartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.melnovio.core.Starter;
import com.melnovio.network.LineManager;
import com.melnovio.network.entity.line.RegionList;
import com.melnovio.svpn.AppRunner;
import com.melnovio.svpn.AppTest;
import com.melnovio.svpn.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/** Job 5: connecting to a location the server no longer lists asks: auto, keep it, or cancel. */
public class ServerDownTest extends AppTest {

    @Test
    public void downLocationAsksSwitchKeepOrCancel() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        TikMainActivity main = runner.launch(TikMainActivity.class);
        LocationTest.click(LocationTest.openList(runner, main), "Germany");
        runner.waitFor(TikMainActivity.class, 5_000);
        assertEquals("Germany", text(main, R.id.location));
        // the server drops the location; the app's list is fetched again
        JsonArray countries = AppRunner.server().data().getAsJsonArray("countries").deepCopy();
        removeFromServer("Germany");
        LineManager.getInstance().refreshRegions();
        // The wait ends only when the app's own list has no Germany, not merely once the server
        // data changed.
        runner.runUntil(() -> LineManager.getInstance().getRegionList().stream().noneMatch(r -> "Germany".equals(r.getName())), 10_000);
        int sessions = AppRunner.server().sessions().size();

        Dialog dialog = tapConnect(main);
        assertEquals("The location Germany is not available now. Connect to " + RegionList.Region.getAutoName() + " instead?",
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_action_cancel).performClick();
        runner.run(500);
        assertFalse(dialog.isShowing());
        assertEquals("Not connected", text(main, R.id.tv_connect_status));
        // Cancel must leave the session count unchanged, since no connect reached the server.
        assertEquals(sessions, AppRunner.server().sessions().size());

        dialog = tapConnect(main);
        // The second choice keeps Germany. The attempt must finish without connecting and leave
        // the location label as Germany.
        dialog.findViewById(R.id.dialog_action_choose_b).performClick();
        runner.runUntil(() -> !Starter.INSTANCE.isBusy(), 20_000);
        assertFalse(Starter.INSTANCE.isConnected());
        assertEquals("Germany", text(main, R.id.location));

        dialog = tapConnect(main);
        // The first choice switches to auto, the only choice here that connects and opens a new
        // session.
        dialog.findViewById(R.id.dialog_action_choose_a).performClick();
        runner.runUntil(() -> Starter.INSTANCE.isConnected(), 30_000);
        assertEquals(RegionList.Region.getAutoName(), text(main, R.id.location));
        assertTrue(AppRunner.server().sessions().size() > sessions);
        // Puts back the countries array saved before the removal.
        AppRunner.server().data().add("countries", countries);
    }

    private Dialog tapConnect(TikMainActivity main) {
        main.findViewById(R.id.fl_connect).performClick();
        // getLatestDialog can still return the dialog from the previous tap, already dismissed, so
        // the wait also requires it to be showing.
        runner.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20_000);
        return ShadowDialog.getLatestDialog();
    }

    private static void removeFromServer(String name) {
        for (JsonElement country : AppRunner.server().data().getAsJsonArray("countries")) {
            JsonArray regions = country.getAsJsonObject().getAsJsonArray("regions");
            // Walks backwards so removing index i does not shift entries still to be checked.
            // Every region with that name goes, in every country.
            for (int i = regions.size() - 1; i >= 0; i--) {
                if (name.equals(regions.get(i).getAsJsonObject().get("region").getAsString())) {
                    regions.remove(i);
                }
            }
        }
    }
}
