package com.github.kr328.clash.common.util;

import com.github.kr328.clash.common.ApplicationHolder;

/**
 * Stand-in for the Clash service module's app info (outside code).
 */
public final class ClashAppInfo {
    private ClashAppInfo() {
    }

    public static String getPackageName() {
        return ApplicationHolder.getApplication().getPackageName();
    }
}
