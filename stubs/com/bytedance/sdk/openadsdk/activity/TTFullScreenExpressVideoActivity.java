/* Stand-in for the Pangle SDK (com.bytedance.sdk.openadsdk), which can't be had: the called members only. */
package com.bytedance.sdk.openadsdk.activity;

/** The Pangle interstitial screen: a plain placeholder. */
public class TTFullScreenExpressVideoActivity extends standin.ads.PlaceholderAdActivity {
}
