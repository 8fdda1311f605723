/*
 * Reads an app's version code as a Long on every API level, so callers compare one type before and
 * after P.
 */
package app.compat

import android.content.pm.PackageInfo
import android.os.Build

fun PackageInfo.longVersionCode(): Long {
  return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    longVersionCode
  } else {
    // Before P only the 32-bit code exists; toLong keeps its sign.
    @Suppress("DEPRECATION")
    versionCode.toLong()
  }
}
