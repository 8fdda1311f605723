/*
 * Reads the chosen language tag from PreferenceUtils on every call, so a change takes effect the
 * next time a context is wrapped or an activity is configured.
 */
package com.tordevio.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Applies the language the user chose in the settings (the "KEY_SELECT_LANGUAGE" preference) to
 * the application's base context and to each activity.
 */
public final class ContextUtils {
    private static final String LANGUAGE_KEY = "KEY_SELECT_LANGUAGE";

    private ContextUtils() {
    }

    private static Locale chosenLocale() {
        String language = PreferenceUtils.get(LANGUAGE_KEY, "");
        // Underscores become hyphens, so a stored "zh_CN" parses as the tag "zh-CN". An empty
        // value means the system language is followed.
        return TextUtils.isEmpty(language) ? null : Locale.forLanguageTag(language.replace('_', '-'));
    }

    public static Context wrapContext(Context base) {
        Locale locale = chosenLocale();
        if (locale == null) {
            return base;
        }
        // The configuration is copied, so the base context's own resources keep their locale and
        // only the returned context carries the new one.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }

    @SuppressWarnings("deprecation")
    public static void configureActivity(Activity activity) {
        Locale locale = chosenLocale();
        if (locale == null) {
            return;
        }
        Resources res = activity.getResources();
        // This edits the activity's live configuration in place rather than a copy.
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
