/*
 * show adds a black, clickable view over the whole decor view and subscribes to EventBus; a
 * TrackedRequest, which an interstitial posts on dismissal, or a direct close removes the view and
 * unsubscribes. cover is also the state: non-null means shown and subscribed.
 */
package overlay;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.melnovio.common.ad.api.AdRequestTypes;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A full-screen cover over an activity while the back-home interstitial shows. It takes the
 * touches under it and goes away when the ad closes, or on close().
 */
public class AdOverlay {

    private final Activity activity;
    private View cover;

    public AdOverlay(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        // Makes show idempotent and skips an activity that is already finishing.
        if (cover != null || activity.isFinishing()) {
            return;
        }
        cover = new View(activity);
        cover.setBackgroundColor(Color.BLACK);
        // Clickable so that touches stop here instead of reaching the views below.
        cover.setClickable(true);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(cover,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // EventBus throws when one object registers twice, and the cover check above keeps that
        // from happening.
        EventBus.getDefault().register(this);
    }

    /**
     * MAIN thread mode, so the view is removed on the UI thread even when the event is posted from
     * another thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdClose(AdRequestTypes.TrackedRequest event) {
        close();
    }

    public void close() {
        if (cover == null) {
            return;
        }
        EventBus.getDefault().unregister(this);
        if (cover.getParent() != null) {
            ((ViewGroup) cover.getParent()).removeView(cover);
        }
        // With cover cleared, a later show adds a new cover and registers again.
        cover = null;
    }
}
