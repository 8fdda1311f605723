/*
 * A write-only TextView property that applies a text appearance style by resource id, calling
 * whichever setTextAppearance overload the running API level offers; reading it always throws.
 */
package app.compat

import android.os.Build
import android.widget.TextView
import androidx.annotation.StyleRes

@Suppress("UsePropertyAccessSyntax")
var TextView.textAppearance: Int
  get() {
    throw UnsupportedOperationException("set value only")
  }
  set(@StyleRes resId: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // The context-free overload exists from API 23; earlier, the view's own context resolves the
      // style.
      setTextAppearance(resId)
    } else {
      @Suppress("DEPRECATION")
      setTextAppearance(getContext(), resId)
    }
  }
