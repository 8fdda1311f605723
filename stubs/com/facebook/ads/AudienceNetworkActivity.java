/* Stand-in for the Meta Audience Network SDK's ad screen (com.facebook.ads), which can't be had: the class only. */
package com.facebook.ads;

public class AudienceNetworkActivity extends android.app.Activity {
}
