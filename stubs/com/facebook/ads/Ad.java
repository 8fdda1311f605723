/* Stand-in for the Meta Audience Network SDK (com.facebook.ads), which can't be had: the called members only. */
package com.facebook.ads;

/** What the SDK's callbacks hand back: the ad they are about. */
public interface Ad {
}
