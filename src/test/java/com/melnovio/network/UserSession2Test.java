/*
 * Checks UserSession2's login lifecycle against the server: a new device registers and logs in
 * once, a later start reuses the saved login without registering again, a region chosen before
 * login is kept, and refreshing the user info keeps the saved token.
 */
package com.melnovio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melnovio.network.entity.line.RegionList;
import com.melnovio.network.entity.user.UserInfo;

import org.junit.Before;
import org.junit.Test;

public class UserSession2Test extends BackendTestSupport {

    @Before
    public void setUp() throws Exception {
        startApp();
    }

    @Test
    public void deviceRegistersLogsInAndTheSavedLoginIsReusedAfterRestart() throws Exception {
        UserSession session = UserSession2.getInstance();
        session.loginOrRefresh();
        // getUserId stays 0 until the login response is handled on the main looper.
        idleUntil(() -> session.getUserId() != 0);
        assertTrue(session.isLoggedIn());
        // Exactly one user exists on the server after the first login; the count staying 1 after
        // the restart shows that no second registration happened.
        assertEquals(1, server.users().size());
        assertEquals(server.users().get(0).id, session.getUserId());
        assertFalse(session.getToken().isEmpty());

        // second start: the saved login answers, and the user info is fetched with its token
        startApp();
        UserSession again = UserSession2.getInstance();
        assertTrue(again.isLoggedIn());
        again.loginOrRefresh();
        idleUntil(() -> again.getUserId() == server.users().get(0).id);
        assertEquals(1, server.users().size());
    }

    @Test
    public void callsBeforeLoginKeepTheChosenRegion() {
        RegionList.Region region = new RegionList.Region("Germany");
        region.regionId = 3;
        region.isFree = true;
        LineManager.getInstance().setSelectedRegion(region);
        // Before loginOrRefresh the token is an empty string, yet setting a region still works.
        assertEquals("", UserSession2.getInstance().getToken());
        assertFalse(UserSession2.getInstance().isLoggedIn());
        assertNotNull(LineManager.getInstance().getCurrentRegion());
        assertEquals("Germany", LineManager.getInstance().getCurrentRegion().getName());
    }

    @Test
    public void aRefreshWithASavedLoginKeepsThatLogin() throws Exception {
        UserSession session = UserSession2.getInstance();
        session.loginOrRefresh();
        idleUntil(() -> session.getUserId() != 0);

        startApp();
        UserSession again = UserSession2.getInstance();
        // The token read right after the restart comes from the saved login and must be the same
        // after refreshUser completes.
        String token = again.getToken();
        BackendTestSupport.<UserInfo>result(o -> again.refreshUser(o, null));
        assertEquals(token, again.getToken());
    }
}
