/*
 * Draws a preview of a section page template for one orientation. It fills the view grey, then
 * draws each template area as an inset rectangle with its 1-based number centred in white. The
 * view's height follows the screen's aspect ratio.
 */
package app.content

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import util.DisplayUtil

/**
 * Generates an image representing the areas of a layout.
 */
@SuppressLint("ViewConstructor")
private class TemplatePreviewView(context: Context, private val template: SectionPageTemplate, private val portrait: Boolean, private val colored: Boolean) : View(context) {
    /**
     * The text size is 32 dp, converted to pixels through the display density.
     */
    private var paint = Paint().apply {
        textSize = resources.displayMetrics.density * 32
        typeface = FlipboardManager.instance.defaultTypeface
        DisplayUtil.applyFont(context, this)
    }

    fun colorFor(index: Int): Int {
        // The intensity stays within 128..255. For example, index 4 gives 4/3=1, then 60%128=60,
        // so 188, and 4%3=1 picks green (0,188,0). Index 9 gives 180%128=52, so 180, in red.
        val intensity = 128 + (index / 3 * 60) % 128
        return when(index % 3) {
            0 -> Color.rgb(intensity, 0, 0)
            1 -> Color.rgb(0, intensity, 0)
            else -> Color.rgb(0, 0, intensity)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width
        val height = height

        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        var i = 0
        for (area in template.getAreas(portrait)) {
            // The area coordinates are multiplied by the view size, so they act as fractions of
            // it.
            val startX = area.getX(portrait) * width
            val startY = area.getY(portrait) * height
            val stopX = startX + area.getWidth(portrait) * width
            val stopY = startY + area.getHeight(portrait) * height
            paint.color = if (colored) colorFor(i) else Color.LTGRAY
            // Each rectangle is inset 2 px on every side, which leaves grey gaps between
            // neighbouring areas.
            canvas.drawRect(startX + 2, startY + 2, stopX - 2, stopY - 2, paint)
            paint.color = Color.WHITE
            // The pre-increment numbers the labels from 1 while colorFor received the 0-based
            // index.
            val label = Integer.toString(++i)
            // The label is centred horizontally by subtracting half its measured width. Adding
            // half the text size to the centre y places the baseline so the glyphs sit roughly
            // centred.
            canvas.drawText(label, startX + (stopX - startX)/2 - paint.measureText(label) / 2, startY + (stopY - startY)/2 + paint.textSize / 2, paint)
        }
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val long = DisplayUtil.screenLong()
        val short = DisplayUtil.screenShort()
        // The ratio is long side over short side and is independent of the current orientation.
        // For example, a 1920x1080 screen gives 1.78, so a 540 px width becomes 960 tall in
        // portrait or 303 in landscape.
        val ratio = Math.max(long, short).toFloat() / Math.min(long, short)
        if (portrait) {
            setMeasuredDimension(width, (width * ratio).toInt())
        } else {
            setMeasuredDimension(width, (width / ratio).toInt())
        }
    }
}
