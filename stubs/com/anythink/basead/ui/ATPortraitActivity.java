/* Stand-in for the TopOn SDK (com.anythink), which can't be had: the called members only. */
package com.anythink.basead.ui;

/** The TopOn interstitial screen: a plain placeholder. */
public class ATPortraitActivity extends standin.ads.PlaceholderAdActivity {
}
