/* Stand-in for the TopOn SDK (com.anythink), which can't be had: the called members only. */
package com.anythink.core.api;

public interface NetTrafficeCallback {
    void onResultCallback(boolean isEU);

    void onErrorCallback(String errorMsg);
}
