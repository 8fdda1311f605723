/*
 * Wires each view field of a RegionAdapter item row from the inflated row view and clears them
 * again on unbind. The constructor looks up all eight views by id, and each lookup is required, so
 * a layout missing any of these ids fails at bind time rather than on first use. unbind may be
 * called at most once, since it nulls the target before clearing the fields.
 */
package com.melnovio.svpn.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class RegionAdapter$ViewHolder_ViewBinding implements Unbinder {
  private RegionAdapter.ViewHolder target;

  @UiThread
  public RegionAdapter$ViewHolder_ViewBinding(RegionAdapter.ViewHolder target, View source) {
    this.target = target;

    target.check = Utils.findRequiredViewAsType(source, R.id.check, "field 'check'", ImageView.class);
    target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
    target.iconVip = Utils.findRequiredViewAsType(source, R.id.icon_vip, "field 'iconVip'", ImageView.class);
    target.delay = Utils.findRequiredViewAsType(source, R.id.delay, "field 'delay'", TextView.class);
    // root and line are bound as plain View because the adapter only changes their background and
    // visibility.
    target.root = Utils.findRequiredView(source, R.id.root, "field 'root'");
    target.ivFree = Utils.findRequiredViewAsType(source, R.id.iv_free, "field 'ivFree'", ImageView.class);
    target.line = Utils.findRequiredView(source, R.id.line, "field 'line'");
  }

  @Override
  @CallSuper
  public void unbind() {
    RegionAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.check = null;
    target.logo = null;
    target.name = null;
    target.iconVip = null;
    target.delay = null;
    target.root = null;
    target.ivFree = null;
    target.line = null;
  }
}
