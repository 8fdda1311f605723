/*
 * Full-screen activity that shows the native ad view held by AdManager and stays open until a
 * TrackedRequest arrives on the EventBus, which the interstitial loader posts when its ad is
 * dismissed. The intent carries a place string, read in onCreate and later passed to
 * AdManager.resetLoader. onCreate moves the shared view into this screen. onDestroy empties the
 * container, clears the view in AdManager and resets the loader, so each instance uses the view
 * once.
 */
package com.melnovio.common.ad.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.melnovio.common.ad.api.AdRequestTypes;
import com.melnovio.svpn.ad.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NonConstantResourceId")
public class CustomAdActivity extends AppCompatActivity {
    FrameLayout adContainer;

    private String place;

    public static Intent newIntent(Context context, String place) {
        Intent intent = new Intent(context, CustomAdActivity.class);
        intent.putExtra("place", place);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_ad);
        adContainer = findViewById(R.id.fl_splash);
        place = getIntent().getStringExtra("place");
        EventBus.getDefault().register(this);

        // A view can have only one parent, so it is detached from any earlier container before
        // addView. When no view is set, the screen stays empty.
        if (com.melnovio.common.ad.AdManager.getInstance().getNativeAdView() != null) {
            if (com.melnovio.common.ad.AdManager.getInstance().getNativeAdView().getParent() != null) {
                ((ViewGroup) com.melnovio.common.ad.AdManager.getInstance().getNativeAdView().getParent()).removeView(com.melnovio.common.ad.AdManager.getInstance().getNativeAdView());
            }
            adContainer.addView(com.melnovio.common.ad.AdManager.getInstance().getNativeAdView());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        adContainer.removeAllViews();
        com.melnovio.common.ad.AdManager.getInstance().setNativeAdView(null);
        com.melnovio.common.ad.AdManager.getInstance().resetLoader(place);
    }

    /**
     * Any TrackedRequest closes the screen, without checking which loader posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdClose(AdRequestTypes.TrackedRequest event) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed, so they do not leave the screen; all other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
