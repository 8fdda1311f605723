/*
 * Holds the broadcast-receive permission name, built once at class load from the app package name,
 * behind one shared instance.
 */
package app.clash.constants;

import org.jetbrains.annotations.NotNull;

import com.github.kr328.clash.common.util.ClashAppInfo;

/**
 * 系统常量  权限（以包名为前缀）
 */
public final class ClashPermissions {
    @NotNull
    public static final ClashPermissions INSTANCE = new ClashPermissions();

    /**
     * For package a.b this yields a.b.permission.RECEIVE_BROADCASTS.
     */
    @NotNull
    private static final String receiveBroadcastsPermission = ClashAppInfo.getPackageName() + ".permission.RECEIVE_BROADCASTS";

    @NotNull
    public final String getReceiveBroadcastsPermission() {
        return receiveBroadcastsPermission;
    }

    private ClashPermissions() {
    }
}
