/*
 * Drives the main VPN screen: the base activity calls the onConnecting, onConnected,
 * onDisconnected and onConnectFailed hooks, and each one redraws the connect button, the rotating
 * loading ring, the status text and the IP row. Clicks on the settings, feedback, connect, region
 * and offer views all go to onClick, where the connect view toggles between starting a connection
 * and stopping the running one. The IP row reads the vpnConnected state from the base class, so it
 * reflects whatever state was last recorded there. The location label and icon come from the
 * currently selected line.
 */
package com.melnovio.svpn.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;

import com.tordevio.core.log.LogUtils;
import com.melnovio.core.Starter;
import com.melnovio.core.activity.BaseMainActivity;
import com.melnovio.core.app.WindowHelper;
import com.melnovio.core.utils.DialogFragmentUtils;
import com.melnovio.core.utils.ImageLoadUtils;
import com.melnovio.network.AppConfig;
import com.melnovio.network.LineManager;
import com.melnovio.svpn.NotificationPermissionUtils;
import com.melnovio.svpn.R;
import com.melnovio.svpn.dialog.TikFeedbackDialog;
import com.melnovio.vpn_manager.VpnManager;

import app.executor.ThreadHelper;

@SuppressLint({"CheckResult", "NonConstantResourceId"})
public class TikMainActivity extends BaseMainActivity implements View.OnClickListener {
    @BindView(R.id.tv_connect_status)
    TextView tvConnectStatus;
    @BindView(R.id.ll_offer)
    LinearLayout llOffer;
    @BindView(R.id.fl_main)
    FrameLayout flMain;
    @BindView(R.id.iv_ip)
    ImageView ivIp;
    @BindView(R.id.tv_ip)
    TextView tvIp;
    @BindView(R.id.ll_ip)
    LinearLayout llIp;

    private TextView locationText;
    private ImageView locationLogo;
    private ImageView connectImage;
    private TextView loadingInnerText;
    private View loadingOuterView;
    private DrawerLayout drawerLayout;
    private ImageView ivArrow;
    private ThreadHelper helper = new ThreadHelper();

    // Shared by the disconnect and failure hooks, which return the button, ring and status text to
    // the idle look; updateConnectState(false) is called before updateIpInfo, which reads
    // vpnConnected at the end.
    private void showDisconnected() {
        updateConnectState(false);
        hideLoading();
        connectImage.setImageResource(R.drawable.home_btn_circle_connect);
        loadingInnerText.setText(R.string.connect);

        tvConnectStatus.setText(R.string.not_connected);
        tvConnectStatus.setTextColor(getResources().getColor(R.color.white80));
        updateIpInfo();
    }

    /** Shows the device IP while disconnected, the VPN server address while connected. */
    @SuppressLint("SetTextI18n")
    private void updateIpInfo() {
        // An empty address in either branch hides the whole row, and the status text becomes
        // INVISIBLE rather than GONE, so it keeps its place in the layout. Example: disconnected
        // with a known device IP shows the warning icon and that IP; connected with a server
        // address shows the safe icon and white text.
        if (!vpnConnected) {
            if (TextUtils.isEmpty(AppConfig.getInstance().getIpInfo().getIp())) {
                llIp.setVisibility(View.GONE);
                tvConnectStatus.setVisibility(View.INVISIBLE);
            } else {
                llIp.setVisibility(View.VISIBLE);
                tvConnectStatus.setVisibility(View.VISIBLE);
                ivIp.setImageResource(R.drawable.homepage_icon_warning);
                tvIp.setTextColor(getResources().getColor(R.color.color_FC9C97));
                tvIp.setText(getString(R.string.your_ip) + " " + AppConfig.getInstance().getIpInfo().getIp());
            }
        } else {
            if (TextUtils.isEmpty(VpnManager.getInstance().getServerAddress())) {
                llIp.setVisibility(View.GONE);
                tvConnectStatus.setVisibility(View.INVISIBLE);
            } else {
                llIp.setVisibility(View.VISIBLE);
                tvConnectStatus.setVisibility(View.VISIBLE);
                ivIp.setImageResource(R.drawable.homepage_icon_safe);
                tvIp.setTextColor(getResources().getColor(R.color.white));
                tvIp.setText(getString(R.string.your_ip) + " " + VpnManager.getInstance().getServerAddress());
            }
        }
    }

    private void updateLocation() {
        locationText.setText(LineManager.getInstance().getSelectedName());
        String url = LineManager.getInstance().getSelectedIcon();
        ImageLoadUtils.loadDefaultImage(locationLogo, url);
    }

    private void hideLoading() {
        // clearAnimation stops the rotation started by showLoading, so it does not keep running on
        // the view that is hidden next.
        loadingOuterView.invalidate();
        loadingOuterView.clearAnimation();
        loadingOuterView.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingOuterView.invalidate();
        loadingOuterView.setVisibility(View.VISIBLE);
        loadingInnerText.setText(R.string.state_connecting);
        tvConnectStatus.setText(R.string.state_connecting);
        tvConnectStatus.setTextColor(getResources().getColor(R.color.white));
        // The linear interpolator makes the ring turn at a steady rate instead of speeding up and
        // slowing down; each call starts a fresh animation on the same view.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_round_rotate);
        anim.setInterpolator(new LinearInterpolator());
        loadingOuterView.startAnimation(anim);
    }

    @Override
    protected void initViews() {
        // Relies on the bound fields such as llOffer and tvConnectStatus being set before this
        // runs, since it registers a listener on llOffer and updateIpInfo writes to bound views.
        loadingInnerText = findViewById(R.id.loading_inner);
        loadingOuterView = findViewById(R.id.loading_outer);
        connectImage = findViewById(R.id.iv_connect);
        drawerLayout = findViewById(R.id.drawer_layout);
        findViewById(R.id.setting).setOnClickListener(this);
        findViewById(R.id.feedback).setOnClickListener(this);
        findViewById(R.id.fl_connect).setOnClickListener(this);
        findViewById(R.id.location_list).setOnClickListener(this);
        this.llOffer.setOnClickListener(this);
        locationText = findViewById(R.id.location);
        locationLogo = findViewById(R.id.location_logo);
        // The initial location and IP row are drawn here before any state hook fires; the
        // notification permission request comes last.
        onUpdateUi();
        updateIpInfo();
        NotificationPermissionUtils.request(this);
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        hideLoading();
        connectImage.setImageResource(R.drawable.home_btn_circle_connected);
        loadingInnerText.setText(R.string.connected);
        tvConnectStatus.setText(R.string.connected);
        tvConnectStatus.setTextColor(getResources().getColor(R.color.white80));
        updateIpInfo();
        if (Starter.INSTANCE.getConnectCount() >= 0) {
            showReport();
        }
    }

    @Override
    protected void onConnecting() {
        super.onConnecting();
        showLoading();
        updateIpInfo();
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();
        showDisconnected();
    }

    @Override
    protected void onConnectFailed() {
        super.onConnectFailed();
        showDisconnected();
    }

    @Override
    protected void onVpnStateChanged() {

    }

    @Override
    public void onBackPressed() {
        // An open start drawer is closed first. Otherwise the default back handling runs.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.feedback:
                DialogFragmentUtils.showDialog("feedback", this, TikFeedbackDialog.class);
                break;
            case R.id.fl_connect:
                // A connected tunnel is stopped, with userDisconnect set and the stop report
                // scheduled for one second later; otherwise startConnect begins a new attempt.
                Starter starter = Starter.INSTANCE;
                if (starter.isConnected()) {
                    LogUtils.i("click connect and has connect, call disconnect");
                    userDisconnect = true;
                    showReportLater();
                    starter.stopVpn();
                } else {
                    startConnect();
                }
                break;
            case R.id.location_list:
                // Opened with the REQUEST_REGION request code from the base class.
                RegionListActivity.start(this, REQUEST_REGION);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        WindowHelper.apply(this, true);
    }

    private void showReportLater() {
        // The one-second delay makes showStopReport run after onClick has called stopVpn, rather
        // than within the same click.
        ThreadHelper.postDelayed(this::showStopReport, 1000L);
    }

    private void showStopReport() {
        // Calls the base implementation directly; this is the delayed target of showReportLater.
        super.showReport();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected FrameLayout getRootLayout() {
        // Returns a bound field, so it is null until binding runs and again after unbind.
        return flMain;
    }

    @Override
    protected void onUpdateUi() {
        updateLocation();
    }
}
