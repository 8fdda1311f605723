/* Stand-in for the TopOn SDK (com.anythink), which can't be had: the called members only. */
package com.anythink.expressad.reward.player;

/** The TopOn rewarded video screen: a plain placeholder. */
public class ATRewardVideoActivity extends standin.ads.PlaceholderAdActivity {
}
