/*
 * Returns the JVM default locale's country code, empty when the locale has none.
 */
package com.melnovio.utils;

import java.util.Locale;

public class LocaleUtils {
    /** The country code of the system locale, e.g. "US". */
    public static String getSystemCountry() {
        return Locale.getDefault().getCountry();
    }
}
