/*
 * Context extensions that forward color and drawable resource lookups to AndroidX ContextCompat;
 * the cast only fixes the receiver type, and the drawable result stays nullable because
 * ContextCompat returns it that way.
 */
package app.compat

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * ContextCompat picks the theme-aware lookup where the platform has it; unknown ids throw.
 */
fun Context.getColorCompat(@ColorRes id: Int): Int {
  return (ContextCompat.getColor(this as Context, id))
}

fun Context.getDrawable(@DrawableRes id: Int): Drawable? {
  return (ContextCompat.getDrawable(this as Context, id))
}
