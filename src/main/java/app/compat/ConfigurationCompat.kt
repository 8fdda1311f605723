/*
 * Reads a Configuration's preferred locale on any API level: the first entry of the locale list
 * from 24, and the single deprecated field before that.
 */
package app.compat

import android.content.res.Configuration
import android.os.Build
import java.util.Locale

inline val Configuration.primaryLocale: Locale
  get() {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // Index 0 is the highest-priority locale; before 24 only one locale existed.
      locales.get(0)
    } else {
      @Suppress("DEPRECATION")
      locale
    }
  }
