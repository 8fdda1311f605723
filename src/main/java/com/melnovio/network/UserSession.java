/*
 * Declares the current user's session: token, login state, VIP, trial and ban flags, expiry,
 * saving, and refreshing or syncing user info.
 */
package com.melnovio.network;

import com.melnovio.network.entity.user.UserInfo;
import com.melnovio.network.functions.ResponseObserver;

public interface UserSession {
    void clearUser();

    String getToken();

    void loginOrRefresh();

    void setLastLoginTime(long time);

    UserInfo getUserInfo();

    boolean isLoggedIn();

    boolean isVip();

    long getExpireTime();

    int getUserId();

    boolean isBanned();

    boolean isTrial();

    void saveUser(Object tag);

    void refreshUser(ResponseObserver<UserInfo> observer, Object tag);

    void syncUser();
}
