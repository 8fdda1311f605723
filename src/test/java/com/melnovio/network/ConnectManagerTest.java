/*
 * Exercises ConnectManager against the server. Each test starts with every line up and a new
 * device logged in as an expired user with its regions loaded. The tests then check which endpoint
 * each kind of connect calls, the fallback when a line fails, errors reaching the caller, and how
 * failing lines are recorded. server.sessions() lists connect requests in order, so its indexes
 * follow the order of the connect calls.
 */
package com.melnovio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.lzy.okgo.model.Response;
import com.melnovio.data.preference.PreferenceProvider2;
import com.melnovio.network.available.LineChecker;
import com.melnovio.network.entity.ConnectInfo;
import com.melnovio.network.entity.MultiConnectInfo;
import com.melnovio.network.entity.line.RegionList;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import connect.ConnectResult;

public class ConnectManagerTest extends BackendTestSupport {

    @Before
    public void setUp() throws Exception {
        // every line up: under the test no ping answers, so the lines' order is not known
        server.setLineUp(301, true);
        startApp();
        UserSession2.getInstance().loginOrRefresh();
        // a new device: its user info says expired (no trial), so the server gives it free lines only
        idleUntil(() -> UserSession2.getInstance().getUserInfo().expired && LineManager.getInstance().hasRegions());
    }

    private Object connect(RegionList.Region region, boolean clash) throws Exception {
        // Wraps a connect in result, which returns the ConnectInfo or MultiConnectInfo on success
        // and the Throwable on error, so callers cast to what they expect.
        return BackendTestSupport.<ConnectResult>result(o -> ConnectManager.connect(region, clash, ConnectManager.newTrace(), o));
    }

    private RegionList.Region region(String name) {
        // Looks the region up by display name among the loaded regions and throws an
        // AssertionError naming it if it is absent.
        for (RegionList.Region r : LineManager.getInstance().getRegionList()) {
            if (r.getName().equals(name)) return r;
        }
        throw new AssertionError(name);
    }

    @Test
    public void configsForAutoAChosenRegionSeveralLinesAndALineIdThenDisconnect() throws Exception {
        // For an expired user the auto region goes to the free connect endpoint and sends the
        // session's user id.
        ConnectInfo auto = (ConnectInfo) connect(LineManager.getInstance().getAutoRegion(), false);
        assertNotNull(auto.config);
        assertEquals("/line/connectfree", server.sessions().get(0).endpoint);
        assertEquals(UserSession2.getInstance().getUserId(), server.sessions().get(0).request.get("userId").getAsInt());

        ConnectInfo germany = (ConnectInfo) connect(region("Germany"), false);
        assertEquals(301, germany.lineID);
        assertEquals("/line/connectregion", server.sessions().get(1).endpoint);
        assertEquals(3, server.sessions().get(1).request.get("regionID").getAsInt());

        // With clash set to true, one request asks the multiple endpoint for several configs at
        // once.
        MultiConnectInfo multi = (MultiConnectInfo) connect(LineManager.getInstance().getAutoRegion(), true);
        assertEquals(2, multi.configs.size());
        assertEquals("/line/connectmultiple", server.sessions().get(2).endpoint);

        AtomicReference<ConnectInfo> byId = new AtomicReference<>();
        ConnectManager.getInstance().connectById(this, 301, new ResultCallback<ConnectInfo>() {
            @Override
            public void onSuccess(Response<ConnectInfo> response) {
                byId.set(response.body());
            }
        });
        idleUntil(() -> byId.get() != null);
        assertEquals(301, byId.get().lineID);
        assertTrue(server.sessions().get(4).request.get("enableMpx").getAsBoolean());

        // disconnect clears the connect info at once, but the server-side session ends later,
        // hence the wait; only the latest session ends, while the first stays active.
        ConnectManager.getInstance().disconnect();
        assertNull(ConnectManager.getInstance().getConnectInfo());
        idleUntil(() -> !server.sessions().get(4).isActive());
        assertTrue(server.sessions().get(0).isActive());
    }

    @Test
    public void aTrialUserGetsTheAutoRegionsLineByItsId() throws Exception {
        // in trial, the auto region asks for a line by its id (connectLine), not for a free one
        server.data().getAsJsonObject("account").addProperty("trial_seconds", 3600);
        // A new login or refresh is needed so the session sees the changed trial_seconds.
        UserSession2.getInstance().loginOrRefresh();
        idleUntil(() -> UserSession2.getInstance().isTrial());
        connect(LineManager.getInstance().getAutoRegion(), false);
        assertEquals("/line/connect", server.sessions().get(0).endpoint);
    }

    @Test
    public void aLineErrorFallsBackToTheFreeConnectOfTheAutoRegion() throws Exception {
        server.setLineUp(301, false);
        ConnectInfo info = (ConnectInfo) connect(region("Germany"), false);
        assertEquals("/line/connectfree", server.sessions().get(0).endpoint);
        assertEquals(101, info.lineID);
        assertTrue(LineManager.getInstance().getCurrentRegion().isAuto());
    }

    @Test
    public void otherErrorsReachTheCaller() throws Exception {
        // A region id the server does not know gives an error carrying the server's message, and
        // no session is created.
        RegionList.Region unknown = new RegionList.Region("Nowhere");
        unknown.regionId = 99;
        Object result = connect(unknown, false);
        assertTrue(result instanceof Throwable);
        assertTrue(((Throwable) result).getMessage().contains("Region not found"));
        assertFalse(server.sessions().iterator().hasNext());
    }

    @Test
    public void aFailingLineIsSavedOnceAmongTheRegionsExcludes() throws Exception {
        server.setLineUp(301, false);
        AtomicBoolean tested = new AtomicBoolean();
        // Runs the line checker over Germany's lines (region 3) and waits for its callback before
        // connecting twice.
        LineChecker.getInstance().startTestGroup("Germany", LineManager.getInstance().getLinesByRegion(3), () -> tested.set(true));
        idleUntil(tested::get);
        connect(region("Germany"), false);
        connect(region("Germany"), false);
        String saved = PreferenceProvider2.getInstance().getString("line_exclude", "");
        // Exclusions are saved as a JSON object keyed by region id, here 3 mapped to [301]; two
        // failed connects still leave a single entry.
        assertEquals("[301]", JsonParser.parseString(saved).getAsJsonObject().get("3").toString());
    }
}
