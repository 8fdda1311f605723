/*
 * Two independent helpers: one unwraps an adaptive icon that has no background into its foreground
 * layer, and the other names the current process through the public API on 28 and later or through
 * a hidden ActivityThread call before that.
 */
package app.compat

import android.app.ActivityThread
import android.app.Application
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import log.Logger

@Suppress("UsePropertyAccessSyntax")
fun Drawable.adaptiveForeground(): Drawable {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    val drawable = this
    if (drawable is AdaptiveIconDrawable) {
      // Only a foreground-only adaptive icon is unwrapped; with a background layer, the whole
      // drawable is returned so both layers draw.
      if (drawable.background == null) {
        return drawable.getForeground()
      }
    }
  }
  // Non-adaptive drawables, adaptive icons with a background, and any drawable below API 26 come
  // back unchanged.
  return this
}

// Falls back to the package name when the hidden API lookup fails
fun Application.currentProcessName(): String {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    return Application.getProcessName()
  }
  // Before API 28 the hidden call may be absent or blocked, so any Throwable is caught.
  return try {
    ActivityThread.currentProcessName()
  } catch (e: Throwable) {
    Logger.w("Resolve process name: $e")
    packageName
  }
}
