/*
 * Parses an HTML string into styled text through one entry point on every API level, adding
 * compact mode where the flags overload exists.
 */
package app.compat

import android.os.Build
import android.text.Html
import android.text.Spanned

fun fromHtml(content: String): Spanned {
  return when {
    // Compact mode separates block elements with single newlines; the older overload takes no
    // flags.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT)
    else -> @Suppress("DEPRECATION") Html.fromHtml(content)
  }
}
