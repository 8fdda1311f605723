/* Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk), which can't be had: the called members only. */
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;

import standin.ads.PlaceholderAdActivity;

public class PAGSdk {
    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        // Always reports success here, never fail, unlike Pangle.
        PlaceholderAdActivity.answer(callback::success);
    }

    public interface PAGInitCallback {
        void success();

        void fail(int code, String msg);
    }
}
