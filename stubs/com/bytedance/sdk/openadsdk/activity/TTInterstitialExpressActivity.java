/* Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk), which can't be had: the called members only. */
package com.bytedance.sdk.openadsdk.activity;

public class TTInterstitialExpressActivity extends android.app.Activity {
}
