/*
 * Connects a SettingActivity to its layout: the constructor looks up each required view by id,
 * stores it in the activity's fields, and attaches click listeners that forward to the activity's
 * handler methods. The views that carry listeners are also kept here so that unbind can detach
 * them later. The constructor must run once after the layout is in place, and unbind at most once
 * after that; a second unbind throws.
 */
package com.melnovio.svpn.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melnovio.svpn.R;

public class SettingActivity_ViewBinding implements Unbinder {
  private SettingActivity target;

  /**
   * Views holding click listeners are kept here, apart from the activity's fields, because unbind
   * must reach them after the target reference is dropped; rl_language has only a listener and no
   * activity field.
   */
  private View viewRlAbout;

  private View viewIvDnsSelect;

  private View viewIvShowAd;

  private View viewRlLanguage;

  private View viewIvTestTrojan;

  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    View view;
    target.tvAbout = Utils.findRequiredViewAsType(source, R.id.tv_about, "field 'tvAbout'", TextView.class);
    target.tvVersionName = Utils.findRequiredViewAsType(source, R.id.tv_version_name, "field 'tvVersionName'", TextView.class);
    target.ivRight = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'ivRight'", ImageView.class);
    // One lookup serves both the field and the listener; castView then checks the type, and the
    // description string is what a failure message names.
    view = Utils.findRequiredView(source, R.id.rl_about, "field 'rlAbout' and method 'onRlAboutClicked'");
    target.rlAbout = Utils.castView(view, R.id.rl_about, "field 'rlAbout'", RelativeLayout.class);
    viewRlAbout = view;
    // The anonymous listener captures the final target, so the view keeps the activity reachable
    // until unbind removes the listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRlAboutClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_dns_select, "field 'ivDnsSelect' and method 'onDnsSelectClicked'");
    target.ivDnsSelect = Utils.castView(view, R.id.iv_dns_select, "field 'ivDnsSelect'", ImageView.class);
    viewIvDnsSelect = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDnsSelectClicked();
      }
    });
    target.tvShowAd = Utils.findRequiredViewAsType(source, R.id.tv_show_ad, "field 'tvShowAd'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_show_ad, "field 'ivShowAd' and method 'onAdClick'");
    target.ivShowAd = Utils.castView(view, R.id.iv_show_ad, "field 'ivShowAd'", ImageView.class);
    viewIvShowAd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAdClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv__test_trojan, "field 'ivTestTrojan' and method 'onTestTrojan'");
    target.ivTestTrojan = Utils.castView(view, R.id.iv__test_trojan, "field 'ivTestTrojan'", ImageView.class);
    viewIvTestTrojan = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTestTrojan();
      }
    });
    target.rlAd = Utils.findRequiredViewAsType(source, R.id.rl_ad, "field 'rlAd'", RelativeLayout.class);
    target.rlTestTrojan = Utils.findRequiredViewAsType(source, R.id.rl_test_trojan, "field 'rlTestTrojan'", RelativeLayout.class);
    target.tvLanguageSelect = Utils.findRequiredViewAsType(source, R.id.tv_language_select, "field 'tvLanguageSelect'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_language, "method 'onLanguageClicked'");
    viewRlLanguage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLanguageClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind throw, since the guard above then sees null.
    this.target = null;

    target.tvAbout = null;
    target.tvVersionName = null;
    target.ivRight = null;
    target.rlAbout = null;
    target.ivDnsSelect = null;
    target.tvShowAd = null;
    target.ivShowAd = null;
    target.ivTestTrojan = null;
    target.rlAd = null;
    target.rlTestTrojan = null;
    target.tvLanguageSelect = null;

    // Removing each listener drops the view's hold on the activity through the captured target;
    // the view references are then cleared too.
    viewRlAbout.setOnClickListener(null);
    viewRlAbout = null;
    viewIvDnsSelect.setOnClickListener(null);
    viewIvDnsSelect = null;
    viewIvShowAd.setOnClickListener(null);
    viewIvShowAd = null;
    viewIvTestTrojan.setOnClickListener(null);
    viewIvTestTrojan = null;
    viewRlLanguage.setOnClickListener(null);
    viewRlLanguage = null;
  }
}
