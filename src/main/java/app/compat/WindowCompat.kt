/*
 * Window extension properties for force dark, light status and navigation bar icons, and
 * edge-to-edge layout. Each uses the WindowInsetsController or window attributes on newer APIs and
 * systemUiVisibility flags on older ones. Only forceDarkAllowed can be read; the other three throw
 * on read, so callers assign them and never query their state. Setting true and false are
 * symmetric: true adds the light appearance or layout flags, and false removes exactly those bits,
 * leaving every other flag as it was.
 */
package app.compat

import android.annotation.TargetApi
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowManager

/**
 * Delegates to the decor view's own flag, so a read returns whatever was last set there, whether
 * by this property or directly.
 */
@Suppress("UsePropertyAccessSyntax")
var Window.forceDarkAllowed: Boolean
  get() {
    // Below API 29 force dark does not exist, so reads report false and writes are ignored.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) decorView.isForceDarkAllowed else false
  }
  set(value) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) decorView.isForceDarkAllowed = value
  }

/**
 * Write-only: reading always throws, so callers must only assign.
 */
@Suppress("UsePropertyAccessSyntax")
var Window.lightNavigationBars: Boolean
  get() {
    throw UnsupportedOperationException("set value only")
  }
  /**
   * The annotation only silences lint; the setter's own SDK check chooses between the API 30
   * controller call and the older visibility flag.
   */
  @TargetApi(Build.VERSION_CODES.O_MR1)
  set(light: Boolean) {
    if (light) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Only masked bits change: the flag as value sets it, 0 clears it. A null controller makes
        // this a no-op.
        decorView.windowInsetsController?.setSystemBarsAppearance(
          WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
          WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        )
      } else {
        // Other visibility flags are kept; only the light-bar bit is set or cleared.
        decorView.systemUiVisibility = decorView.systemUiVisibility or
          View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
      }
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        decorView.windowInsetsController?.setSystemBarsAppearance(
          0,
          WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        )
      } else {
        // ANDing with the inverted flag clears only the light-navigation bit; e.g. if
        // layout-stable and light-navigation are both set, only layout-stable remains.
        decorView.systemUiVisibility = decorView.systemUiVisibility and
          View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
      }
    }
  }

/**
 * Same scheme as lightNavigationBars, applied to the status bar: on 30 and later the controller's
 * light-status appearance is set or cleared, and earlier the light-status visibility bit is;
 * reading throws.
 */
@Suppress("UsePropertyAccessSyntax")
var Window.lightStatusBars: Boolean
  get() {
    throw UnsupportedOperationException("set value only")
  }
  @TargetApi(Build.VERSION_CODES.M)
  set(light: Boolean) {
    if (light) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        decorView.windowInsetsController?.setSystemBarsAppearance(
          WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
          WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        )
      } else {
        decorView.systemUiVisibility = decorView.systemUiVisibility or
          View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
      }
    } else {
      // Value 0 with the light-status mask clears just that appearance and leaves any others the
      // controller holds.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        decorView.windowInsetsController?.setSystemBarsAppearance(
          0,
          WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        )
      } else {
        decorView.systemUiVisibility = decorView.systemUiVisibility and
          View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
      }
    }
  }

/**
 * Write-only toggle for drawing under the system bars and into the display cutout; assigning false
 * undoes both parts, and reading throws.
 */
@Suppress("UsePropertyAccessSyntax")
var Window.edgeToEdge: Boolean
  get() {
    throw UnsupportedOperationException("set value only")
  }
  set(value) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Not fitting system windows lets content draw behind the bars, so edge-to-edge passes
      // false.
      setDecorFitsSystemWindows(!value)
    } else {
      // Pre-30 form: lay out as if the bars were hidden, with STABLE keeping insets from jumping
      // when bars toggle.
      decorView.systemUiVisibility = if (value) {
        decorView.systemUiVisibility or
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      } else {
        decorView.systemUiVisibility and
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE.inv() and
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.inv() and
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION.inv()
      }
    }
    // Runs regardless of the branch above, so on API 30 and later both the decor-fits setting and
    // the cutout mode change.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // Short-edges mode lets content extend into the display cutout; DEFAULT restores the
      // system's handling.
      attributes.layoutInDisplayCutoutMode = if (value) {
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      } else {
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
      }
    }
  }
