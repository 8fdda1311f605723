package app.slider

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.yandex.div.internal.widget.slider.b_2
import kotlin.math.abs

internal class SliderTextDrawable(
  private val textStyle: b_2
) : Drawable() {

  private var painter = SliderTextPainter(textStyle)
  private val bounds = RectF()

  val textOffset
    get() = textStyle.k().toInt()

  val textSize
    get() = textStyle.h().toInt()

  fun setText(text: String) {
    painter.setText(text)
    invalidateSelf()
  }

  override fun draw(canvas: Canvas) {
    // Bounds are read on every draw, so text stays centered wherever the host places the drawable.
    bounds.set(getBounds())
    painter.draw(canvas, bounds.centerX(), bounds.centerY())
  }

  override fun setAlpha(alpha: Int) {
  }

  override fun getIntrinsicHeight(): Int {
    // Absolute values, so a negative shift still enlarges, never shrinks, the intrinsic height.
    return (textStyle.h() + abs(textStyle.k())).toInt()
  }

  override fun getIntrinsicWidth(): Int {
    return (bounds.width() + abs(textStyle.j())).toInt()
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
  }

  override fun getOpacity(): Int = PixelFormat.OPAQUE
}
