/*
 * Scales the alpha of the text color by a fixed factor and keeps red, green and blue as they are,
 * so each redraw of the span's text fades it.
 */
package app.ui

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import math.NumberUtils

/**
 * Multiplies the alpha of the text color within a span by [alpha].
 */
internal class AlphaSpan(private val alpha: Float) : CharacterStyle(), UpdateAppearance {

    override fun updateDrawState(ds: TextPaint) {
        val color = ds.color
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        val oldAlpha = Color.alpha(color)
        // Example: an opaque color (alpha 255) with factor 0.5 gives 127.5, which
        // NumberUtils.roundToInt turns into the new alpha.
        ds.color = Color.argb(NumberUtils.roundToInt(oldAlpha * alpha), red, green, blue)
    }
}
