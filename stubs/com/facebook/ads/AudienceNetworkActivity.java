/* Stand-in for the Meta Audience Network SDK (com.facebook.ads), which can't be had: the called members only. */
package com.facebook.ads;

/** The Audience Network interstitial screen: a plain placeholder. */
public class AudienceNetworkActivity extends standin.ads.PlaceholderAdActivity {
}
