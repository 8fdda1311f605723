/*
 * Holds this device's login and user info, restores both from preferences at construction, and
 * saves them again after each successful login or user fetch. Sign-in runs in stages:
 * ensureLoggedIn registers a new account when nothing is known; loginWithPassword stores the token
 * and then fetches user info; fetchUser refreshes user info alone. Results go to an optional
 * callback and are announced on EventBus. A completed login makes LineManager refetch regions, and
 * clearUser empties LineManager's saved selection. The status checks read the two in-memory
 * objects, so they change as soon as those fields are set.
 */
package com.melnovio.network;

import android.annotation.SuppressLint;

import com.melnovio.network.ResultCallback;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.JsonUtils;
import com.tordevio.core.util.PreferenceUtils;
import com.lzy.okgo.model.Response;
import com.melnovio.network.api.SpeedApiImpl;
import com.melnovio.network.entity.app.RuleInfo;
import com.melnovio.network.entity.user.LoginInfo;
import com.melnovio.network.entity.user.RegisterInfo;
import com.melnovio.network.entity.user.UserInfo;
import com.melnovio.network.functions.ResponseObserver;

import org.greenrobot.eventbus.EventBus;

import regions.SessionEvents;
import regions.UserInfoChangedEvent;

public class UserSession2 implements UserSession {

    private final String tag = getClass().getSimpleName();

    /**
     * Null until restored or fetched. Getters such as getUserId and isTrial treat null as no user.
     */
    private UserInfo userInfo;
    /**
     * Its presence alone decides isLoggedIn; getToken reads the token from it.
     */
    private LoginInfo loginInfo;

    /**
     * Kept only in memory. It lets a later ensureLoggedIn retry the login with the same
     * credentials instead of registering again.
     */
    private RegisterInfo registerInfo;

    private static final String KEY_USER_INFO = "key_user_info";
    private static final String KEY_LOGIN_INFO = "key_login_info";
    private final String privacyDialogKey = "isShowPrivacyDialog";
    private final String killSwitchKey = "KEY_KILL_SWITCH";
    private final String udpRelayKey = "KEY_UDP_RELAY";
    private final String useTestTrojanKey = "KEY_USE_TEST_TROJAN";
    private final String showAdKey = "KEY_SHOW_AD";
    private final String selectLanguageKey = "KEY_SELECT_LANGUAGE";
    public final String disProxyAppKey = "KEY_DIS_PROXY_APP";
    public final String proxyAppEnableKey = "KEY_PROXY_APP_ENABLE";
    public final String proxyAppAllKey = "KEY_PROXY_APP_ALL";


    private RuleInfo ruleInfo;

    /**
     * Set at construction and by setLastLoginTime; getExpireTime returns it.
     */
    private long lastTimestamp = 0;


    /**
     * The first getInstance call also starts the rules request through loadRules.
     */
    private UserSession2() {
        loginInfo = JsonUtils.fromJson((String) PreferenceUtils.get(KEY_LOGIN_INFO, ""), LoginInfo.class);
        userInfo = JsonUtils.fromJson((String) PreferenceUtils.get(KEY_USER_INFO, ""), UserInfo.class);
        LogUtils.i(tag, "getCacheLogin --> " + loginInfo);
        LogUtils.i(tag, "getCacheUser --> " + userInfo);
        lastTimestamp = System.currentTimeMillis();
        loadRules();
    }


    /**
     * Keeps the field and the saved preference in step.
     */
    private void saveUserInfo(UserInfo info) {
        this.userInfo = info;
        PreferenceUtils.put(KEY_USER_INFO, JsonUtils.toJson(info));
    }

    private volatile static UserSession2 instance;

    /**
     * Double-checked locking on the volatile field. Callers get the UserSession interface type.
     */
    public static UserSession getInstance() {
        if (instance == null) {
            synchronized (UserSession2.class) {
                if (instance == null) {
                    instance = new UserSession2();
                }
            }
        }
        return instance;
    }

    @Override
    public void clearUser() {
        LogUtils.w("clearUserInfo ");
        LineManager.getInstance().setSelectedRegion(null);
        loginInfo = null;
        userInfo = null;
        registerInfo = null;
        PreferenceUtils.put(KEY_LOGIN_INFO, "");
        PreferenceUtils.put(KEY_USER_INFO, "");
        EventBus.getDefault().post(new SessionEvents.LogoutEvent());
    }

    /**
     * Returns "<token_type> <access_token>", for example type "T" and token "X" give "T X". A login
     * without a token clears the whole user and returns "", so this read can log the user out.
     */
    @Override
    public String getToken() {
        if (loginInfo != null && loginInfo.token != null) {
            LoginInfo.TokenInfo token = loginInfo.token;
            return String.format("%s %s", token.token_type, token.access_token);
        }
        // With no login at all, nothing is cleared and "" is returned.
        if (loginInfo != null) clearUser();
        LogUtils.w("getAccessToken == isNull clear user Info ");
        return "";
    }


    @Override
    public void loginOrRefresh() {
        // A device with no login goes through ensureLoggedIn with a callback that only logs
        // success. A logged-in device just refreshes its user info without a callback.
        if (!isLoggedIn()) {
            ensureLoggedIn(new ResultCallback<UserInfo>() {
                @Override
                public void onSuccess(Response<UserInfo> response) {
                    LogUtils.i("checkRegister = > success");
                }
            }, null);
        } else {
            fetchUser(null, null);
        }
    }

    /**
     * Without register info or a login, a new account is registered and its returned credentials
     * are used to log in; a saved login only refreshes the user info. Errors reach the callback
     * wrapped in a new failed response.
     */
    public void ensureLoggedIn(ResultCallback<UserInfo> callback, Object tag) {
        if (registerInfo == null && loginInfo == null) {
            SpeedApiImpl.getInstance().register(new ResultCallback<RegisterInfo>() {
                @Override
                public void onError(Response<RegisterInfo> response) {
                    super.onError(response);
                    if (callback != null) {
                        callback.onError(Response.error(false, null, null, response.getException()));
                    }
                }

                @Override
                public void onSuccess(Response<RegisterInfo> response) {
                    // registerInfo is kept before the login starts, so if the login fails, the
                    // next call logs in with the same credentials.
                    RegisterInfo info = registerInfo = response.body();
                    loginWithPassword(info.username, info.password, callback, tag);
                }
            }, tag);
        } else {
            if (loginInfo == null) {
                loginWithPassword(registerInfo.username, registerInfo.password, callback, tag);
            } else {
                fetchUser(callback, tag);
            }
        }
    }

    private String getUserKey(String key) {
        return getUserId() + key;
    }

    @Override
    public void setLastLoginTime(long time) {
        this.lastTimestamp = time;
    }

    @Override
    public UserInfo getUserInfo() {
        // Never returns null; a new UserInfo with default fields stands in when none is loaded.
        return userInfo == null ? new UserInfo() : userInfo;
    }

    @Override
    public boolean isLoggedIn() {
        return loginInfo != null;
    }

    @Override
    public boolean isVip() {
        // True whenever both login and user info are present; no field of the user info is
        // checked.
        return userInfo != null && loginInfo != null;
    }

    @Override
    public long getExpireTime() {
        return lastTimestamp;
    }

    @Override
    public int getUserId() {
        // 0 when no user info is loaded. LineManager builds preference keys from this id, so data
        // saved before user info arrives goes under id 0.
        return userInfo != null ? userInfo.user_id : 0;
    }


    @Override
    public boolean isBanned() {
        return false;
    }

    @Override
    public boolean isTrial() {
        // A local copy makes the null check and the field read use the same object.
        UserInfo user = userInfo;
        return user != null && !user.expired;
    }

    /**
     * Despite the name, this fetches user info from the server; the fetched info is what gets
     * saved.
     */
    @Override
    public void saveUser(Object tag) {
        fetchUser(null, tag);
    }

    @Override
    public void refreshUser(ResponseObserver<UserInfo> observer, Object tag) {
        // Goes through ensureLoggedIn, so on a device with no account this can register and log in
        // before returning user info.
        ensureLoggedIn(ResponseCallbacks.callbackFor(observer, UserInfo.class), tag);
    }

    @Override
    public void syncUser() {
        saveUser(null);
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public boolean needsPurchase() {
        return isLoggedIn() && (getUserInfo().expired || !getUserInfo().purchased);
    }

    public boolean isAccountLogin() {
        // Device logins are excluded, so only account logins count.
        return loginInfo != null && userInfo != null && !userInfo.is_device_login;
    }

    public boolean isEmailVerified() {
        return isAccountLogin() && userInfo.email_verified;
    }

    /**
     * Two requests run in order: login, then user info. The login is stored and saved before user
     * info is requested, so if that second request fails the device still counts as logged in.
     * Login errors reach the callback rewrapped, but user-info errors pass through unchanged.
     */
    public void loginWithPassword(String username, String password, ResultCallback<UserInfo> callback, Object tag) {

        SpeedApiImpl.getInstance().login(username, password, new ResultCallback<LoginInfo>() {
            @Override
            public void onError(Response<LoginInfo> response) {
                super.onError(response);
                if (callback != null) {
                    callback.onError(Response.error(false, null, null, response.getException()));
                }
            }

            @Override
            public void onSuccess(Response<LoginInfo> response) {
                LogUtils.i("Login success = > ");
                loginInfo = response.body();
                PreferenceUtils.put(KEY_LOGIN_INFO, JsonUtils.toJson(loginInfo));
                SpeedApiImpl.getInstance().getUserInfo(new ResultCallback<UserInfo>() {

                    @Override
                    public void onError(Response<UserInfo> response) {
                        super.onError(response);
                        if (callback != null) {
                            callback.onError(response);
                        }
                    }

                    @Override
                    public void onSuccess(Response<UserInfo> response) {
                        LogUtils.i("user get success => ");
                        saveUserInfo(response.body());
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                        // The callback runs before LoginEvent is posted. The regions are then
                        // refetched with the selected region tested and icons preloaded, because
                        // permitted lines depend on trial status.
                        EventBus.getDefault().post(new SessionEvents.LoginEvent());
                        LineManager.getInstance().fetchRegions(true, true, null, null);
                    }
                }, tag);
            }
        });
    }

    @SuppressLint("CheckResult")
    public void loadRules() {
        SpeedApiImpl.getInstance().getRules(new ResultCallback<RuleInfo>() {
            @Override
            public void onSuccess(Response<RuleInfo> response) {
                ruleInfo = response.body();
            }
        });
    }

    public void fetchUser(ResultCallback<UserInfo> callback, Object tag) {
        SpeedApiImpl.getInstance().getUserInfo(new ResultCallback<UserInfo>() {
            @Override
            public void onError(Response<UserInfo> response) {
                super.onError(response);
                if (callback != null) {
                    callback.onError(response);
                }
            }

            @Override
            public void onSuccess(Response<UserInfo> response) {
                saveUserInfo(response.body());
                // Unlike login, UserInfoChangedEvent is posted before the callback is called.
                EventBus.getDefault().post(new UserInfoChangedEvent());
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        }, tag);
    }
}
