package app.slider

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.yandex.div.internal.widget.slider.b_2

internal class SliderTextPainter(
  private val textStyle: b_2
) {

  private val bounds = Rect()
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    textSize = textStyle.h()
    color = textStyle.l()
    typeface = textStyle.i()
    style = Paint.Style.FILL
  }

  var text: String? = null
    private set

  private var halfWidth = 0f
  private var halfHeight = 0f

  fun setText(text: String?) {
    this.text = text
    paint.getTextBounds(text, 0, (text?.length ?: 0), bounds)
    // Width comes from the advance, height from glyph bounds, so vertical centering ignores font
    // padding.
    halfWidth = paint.measureText(this.text) / 2
    halfHeight = bounds.height() / 2f
  }

  fun draw(canvas: Canvas, x: Float, y: Float) {
    text?.let {
      // Subtracting half the width centers horizontally; adding half the height drops the baseline
      // so glyphs straddle y.
      canvas.drawText(
        it,
        x - halfWidth + textStyle.j(),
        y + halfHeight + textStyle.k(),
        paint
      )
    }
  }
}
