package app.ui

import android.graphics.PointF

/**
 * An image that can be shown at any size: its URLs, size, colours and point of interest.
 */
abstract class ImageSource {
    /** The image's dominant colours, if known. */
    abstract val dominantColors: IntArray?

    /** The point to keep in view when the image is cropped, as fractions of its size. */
    open val focusPoint: PointF? = null

    /** False for animated images. */
    open val isStill: Boolean = true

    /** The URL of the version that best fits a view of this size. */
    abstract fun getFitUrl(width: Int, height: Int): String

    /** The URL of the largest version. */
    abstract fun getUrl(): String

    abstract fun getHeight(): Int

    abstract fun getWidth(): Int
}
