/* Stand-in for the TopOn SDK (com.anythink), which can't be had: the called members only. */
package com.anythink.core.api;

public class ATAdStatusInfo {
    private final boolean loading;
    private final ATAdInfo topAdInfo;

    public ATAdStatusInfo(boolean loading, ATAdInfo topAdInfo) {
        this.loading = loading;
        this.topAdInfo = topAdInfo;
    }

    public boolean isLoading() {
        return loading;
    }

    public ATAdInfo getATTopAdInfo() {
        return topAdInfo;
    }
}
