/*
 * Opens the settings screen from the main screen and works each row in turn: the about toast, the
 * relay and test-Trojan toggles, the ad switch and the language picker. The toggle checks read the
 * current value first and expect its opposite, so they hold whatever state came before. The ad
 * switch is the exception and expects ads on at the start. Each click is followed by a short run
 * so posted work and toasts land before the asserts.
 */
package com.melnovio.svpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.melnovio.common.ad.AdManager;
import com.melnovio.network.AppConfig;
import com.melnovio.svpn.AppRunner;
import com.melnovio.svpn.AppTest;
import com.melnovio.svpn.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the settings button opens the settings; each row does what its setting says. */
public class SettingsTest extends AppTest {

    @Test
    public void eachRowChangesItsSetting() {
        TikMainActivity main = runner.launch(TikMainActivity.class);
        main.findViewById(R.id.setting).performClick();
        SettingActivity settings = runner.waitFor(SettingActivity.class, 5_000);
        AppConfig config = AppConfig.getInstance();

        // The version label and the about toast both carry 1.0.0.
        assertEquals("1.0.0", settings.tvVersionName.getText().toString());
        settings.rlAbout.performClick();
        runner.run(100);
        assertEquals("SVPN 1.0.0", ShadowToast.getTextOfLatestToast());

        boolean udpRelay = config.isUdpRelay();
        // The row held in ivDnsSelect flips isUdpRelay; both the stored setting and the view's
        // selected state must follow.
        settings.ivDnsSelect.performClick();
        runner.run(100);
        assertEquals(!udpRelay, config.isUdpRelay());
        assertEquals(!udpRelay, settings.ivDnsSelect.isSelected());

        assertTrue(config.isShowAd());
        settings.ivShowAd.performClick();
        runner.run(100);
        assertFalse(config.isShowAd());
        assertFalse(AdManager.getInstance().isAdEnabled());
        // Switched back on, so ads are enabled again for the rest of the test.
        settings.ivShowAd.performClick();
        runner.run(100);
        assertTrue(config.isShowAd());

        boolean trojan = config.isUseTestTrojan();
        settings.ivTestTrojan.performClick();
        runner.run(100);
        assertEquals(!trojan, config.isUseTestTrojan());

        TextView languageTitle = settings.findViewById(R.id.rl_language).findViewById(R.id.tv_title);
        assertEquals("Language", languageTitle.getText().toString());
        settings.findViewById(R.id.rl_language).performClick();
        runner.run(100);
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the language list must be Chinese: the stored code becomes zh and the row
        // label shows the language's own name.
        shadowOf(languages).clickOnItem(1);
        runner.run(100);
        assertEquals("zh", config.getLanguage());
        assertEquals("中文", settings.tvLanguageSelect.getText().toString());
    }
}
