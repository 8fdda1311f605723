/* Stand-in for the TopOn SDK (com.anythink), which can't be had: the called members only. */
package com.anythink.basead.ui;

public class ATPortraitTranslucentActivity extends android.app.Activity {
}
