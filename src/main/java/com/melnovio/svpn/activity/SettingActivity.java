/*
 * Shows and edits app-wide settings held in the AppConfig singleton. ButterKnife binds the views
 * in onCreate and routes clicks to the handlers. Each handler writes the new value to AppConfig
 * and then calls updateViews, which rereads every setting, so the screen shows what was stored
 * rather than what was clicked. The ad switch also tells AdManager to pause or resume at once. The
 * language row offers a dialog built from two parallel string arrays, and the binding is released
 * in onDestroy.
 */
package com.melnovio.svpn.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.tordevio.core.util.AppUtils;
import com.tordevio.core.util.ToastUtils;
import com.melnovio.common.ad.AdManager;
import com.melnovio.core.base.BaseTikActivity;
import com.melnovio.network.AppConfig;
import com.melnovio.svpn.R;

import java.util.Arrays;

/**
 * Settings screen, opened by the main screen's settings button. Each switch writes its AppConfig
 * setting and shows the stored value.
 */
public class SettingActivity extends BaseTikActivity {
    /**
     * Set by ButterKnife.bind in onCreate and cleared again by unbind in onDestroy, so the bound
     * fields can be used only between those two calls.
     */
    @BindView(R.id.tv_about)
    TextView tvAbout;
    @BindView(R.id.tv_version_name)
    TextView tvVersionName;
    @BindView(R.id.iv_right)
    ImageView ivRight;
    @BindView(R.id.rl_about)
    RelativeLayout rlAbout;
    @BindView(R.id.iv_dns_select)
    ImageView ivDnsSelect;
    @BindView(R.id.tv_show_ad)
    TextView tvShowAd;
    @BindView(R.id.iv_show_ad)
    ImageView ivShowAd;
    @BindView(R.id.iv__test_trojan)
    ImageView ivTestTrojan;
    @BindView(R.id.rl_ad)
    RelativeLayout rlAd;
    @BindView(R.id.rl_test_trojan)
    RelativeLayout rlTestTrojan;
    @BindView(R.id.tv_language_select)
    TextView tvLanguageSelect;
    private Unbinder unbinder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Must follow setContentView, because binding looks the ids up in the inflated layout.
        unbinder = ButterKnife.bind(this);
        tvVersionName.setText(AppUtils.getVersionName(this));
        updateViews();
    }

    private void updateViews() {
        AppConfig config = AppConfig.getInstance();
        setSwitch(ivDnsSelect, config.isUdpRelay());
        setSwitch(ivShowAd, config.isShowAd());
        setSwitch(ivTestTrojan, config.isUseTestTrojan());
        String[] codes = getResources().getStringArray(R.array.language_codes);
        // language_codes and language_names must list languages in the same order: a stored "fr"
        // at index 1 of the codes shows names[1], while a code not in the list gives -1 and the
        // raw code is shown.
        int index = Arrays.asList(codes).indexOf(config.getLanguage());
        tvLanguageSelect.setText(index >= 0 ? getResources().getStringArray(R.array.language_names)[index] : config.getLanguage());
    }

    private static void setSwitch(ImageView view, boolean on) {
        view.setSelected(on);
        view.setImageResource(on ? R.drawable.switch_on : R.drawable.switch_off);
    }

    @OnClick(R.id.rl_about)
    void onRlAboutClicked() {
        ToastUtils.show(getString(R.string.app_name) + " " + AppUtils.getVersionName(this));
    }

    /** DNS goes through the proxy's UDP relay when on. */
    @OnClick(R.id.iv_dns_select)
    void onDnsSelectClicked() {
        AppConfig.getInstance().setUdpRelay(!AppConfig.getInstance().isUdpRelay());
        updateViews();
    }

    @OnClick(R.id.iv_show_ad)
    void onAdClick() {
        // The stored value is read once and negated, so the flag written to AppConfig and the
        // AdManager call below always agree.
        boolean showAd = !AppConfig.getInstance().isShowAd();
        AppConfig.getInstance().setShowAdDeprecated(showAd);
        if (showAd) {
            AdManager.getInstance().resumeAds();
        } else {
            AdManager.getInstance().pauseAds();
        }
        updateViews();
    }

    @OnClick(R.id.iv__test_trojan)
    void onTestTrojan() {
        AppConfig.getInstance().setUseTestTrojan(!AppConfig.getInstance().isUseTestTrojan());
        updateViews();
    }

    @OnClick(R.id.rl_language)
    void onLanguageClicked() {
        String[] codes = getResources().getStringArray(R.array.language_codes);
        new AlertDialog.Builder(this)
                .setTitle(R.string.language)
                .setItems(R.array.language_names, (dialog, which) -> {
                    // which is the position tapped in language_names, used to index the codes
                    // array that was read when the dialog opened.
                    AppConfig.getInstance().setLanguage(codes[which]);
                    updateViews();
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        // Unbinds before the superclass teardown so the bound view fields are cleared while the
        // activity is still being destroyed.
        unbinder.unbind();
        super.onDestroy();
    }
}
