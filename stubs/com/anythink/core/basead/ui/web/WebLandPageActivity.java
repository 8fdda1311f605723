/* Stand-in for the TopOn SDK (com.anythink), which can't be had: the called members only. */
package com.anythink.core.basead.ui.web;

public class WebLandPageActivity extends android.app.Activity {
}
