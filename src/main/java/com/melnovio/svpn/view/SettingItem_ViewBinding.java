/*
 * Fills and clears the three view fields of a SettingItem. The constructor looks up each view by
 * id in the source view and fails if one is absent or of the wrong type. unbind nulls the fields
 * and forgets the target.
 */
package com.melnovio.svpn.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class SettingItem_ViewBinding implements Unbinder {
  private SettingItem target;

  @UiThread
  public SettingItem_ViewBinding(SettingItem target) {
    // With one argument, the item is both the target and the view that is searched.
    this(target, target);
  }

  @UiThread
  public SettingItem_ViewBinding(SettingItem target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.tv_sub_title, "field 'tvSubTitle'", TextView.class);
    target.ivNext = Utils.findRequiredViewAsType(source, R.id.iv_next, "field 'ivNext'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingItem target = this.target;
    // A second unbind throws, since the first one cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvSubTitle = null;
    target.ivNext = null;
  }
}
