/*
 * Fills TikMainActivity's six view fields from the given root by id, failing if any view is
 * missing or of the wrong type, and clears them all again on unbind. The one-argument constructor
 * searches the window's decor view, so the layout must be set first. The target is cleared before
 * the fields, so a second unbind throws instead of running twice.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class TikMainActivity_ViewBinding implements Unbinder {
  private TikMainActivity target;

  @UiThread
  public TikMainActivity_ViewBinding(TikMainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TikMainActivity_ViewBinding(TikMainActivity target, View source) {
    this.target = target;

    // Each lookup throws during construction if the id is absent, so a layout without these views
    // fails here rather than later at use.
    target.tvConnectStatus = Utils.findRequiredViewAsType(source, R.id.tv_connect_status, "field 'tvConnectStatus'", TextView.class);
    target.llOffer = Utils.findRequiredViewAsType(source, R.id.ll_offer, "field 'llOffer'", LinearLayout.class);
    target.flMain = Utils.findRequiredViewAsType(source, R.id.fl_main, "field 'flMain'", FrameLayout.class);
    target.ivIp = Utils.findRequiredViewAsType(source, R.id.iv_ip, "field 'ivIp'", ImageView.class);
    target.tvIp = Utils.findRequiredViewAsType(source, R.id.tv_ip, "field 'tvIp'", TextView.class);
    target.llIp = Utils.findRequiredViewAsType(source, R.id.ll_ip, "field 'llIp'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TikMainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvConnectStatus = null;
    target.llOffer = null;
    target.flMain = null;
    target.ivIp = null;
    target.tvIp = null;
    target.llIp = null;
  }
}
