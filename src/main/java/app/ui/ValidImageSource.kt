/*
 * Adapts a ValidImage to ImageSource: it reads the largest URL, original size, dominant colors,
 * focus point and stillness once at construction and answers URL and size queries from those
 * fields.
 */
package app.ui

import android.graphics.PointF
import flipboard.model.ValidImage
import util.DisplayUtil

/**
 * [ImageSource] backed by a [ValidImage].
 */
class ValidImageSource(private val image: ValidImage) : ImageSource() {

    private val largestUrl = image.largestAvailableUrl

    private val originalWidth = image.originalWidth

    private val originalHeight = image.originalHeight

    override val dominantColors = image.dominantColors

    /**
     * The focus is turned into an Android PointF once; a null focus stays null.
     */
    override val focusPoint: PointF? = image.focus?.let { PointF(it.x, it.y) }

    override val isStill: Boolean = image.isStill

    /**
     * Unlike the largest URL, which is read once, the best-fit URL is computed on each call from
     * the requested size and the display's x and y dpi.
     */
    override fun getFitUrl(width: Int, height: Int): String {
        val metrics = DisplayUtil.displayMetrics
        return image.getBestFitUrl(width, height, metrics.xdpi, metrics.ydpi)
    }

    override fun getUrl(): String {
        return largestUrl
    }

    override fun getHeight(): Int {
        return originalHeight
    }

    override fun getWidth(): Int {
        return originalWidth
    }
}
