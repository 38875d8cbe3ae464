package flipboard.gui

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import flipboard.model.Image
import flipboard.util.ImageLoader

/**
 * A background image scaled to the view's height and wider than the view, that slowly pans from
 * side to side while panning is on, and can be moved by hand with [panTo].
 */
class PanningImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private val panMatrix = Matrix()
    private var scale = 1f
    /** How far the image is moved left, between 0 and [maxOffset]. */
    private var offset = 0f
    private var maxOffset = 0f
    private var direction = 1
    private var panning = false
    private val speed = PAN_SPEED_DP_PER_FRAME * resources.displayMetrics.density

    private val panStep = object : Runnable {
        override fun run() {
            if (!panning) {
                return
            }
            if (maxOffset > 0f) {
                var next = offset + direction * speed
                // At either edge the pan turns around.
                if (next >= maxOffset || next <= 0f) {
                    next = next.coerceIn(0f, maxOffset)
                    direction = -direction
                }
                setOffset(next)
            }
            postOnAnimation(this)
        }
    }

    init {
        scaleType = ScaleType.MATRIX
    }

    /**
     * Loads the image to pan over; null clears it.
     */
    fun setImage(image: Image?) {
        if (image == null) {
            setImageDrawable(null)
        } else {
            ImageLoader.with(context).load(image).into(this)
        }
    }

    fun startPanning() {
        if (!panning) {
            panning = true
            postOnAnimation(panStep)
        }
    }

    fun stopPanning() {
        panning = false
        removeCallbacks(panStep)
    }

    /**
     * Moves the image by the given pixels: a positive delta shows more of its right side.
     */
    fun panTo(delta: Int) {
        setOffset((offset + delta).coerceIn(0f, maxOffset))
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        offset = 0f
        updateMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    override fun onDetachedFromWindow() {
        stopPanning()
        super.onDetachedFromWindow()
    }

    private fun setOffset(value: Float) {
        offset = value
        applyMatrix()
    }

    /**
     * Scales the image to cover the view (at least its height and width) and works out how far
     * it can pan.
     */
    private fun updateMatrix() {
        val image = drawable
        if (image == null || width == 0 || height == 0 || image.intrinsicWidth <= 0 || image.intrinsicHeight <= 0) {
            maxOffset = 0f
            return
        }
        scale = maxOf(height.toFloat() / image.intrinsicHeight, width.toFloat() / image.intrinsicWidth)
        maxOffset = maxOf(0f, image.intrinsicWidth * scale - width)
        offset = offset.coerceIn(0f, maxOffset)
        applyMatrix()
    }

    private fun applyMatrix() {
        val image = drawable ?: return
        panMatrix.setScale(scale, scale)
        val top = (height - image.intrinsicHeight * scale) / 2f
        panMatrix.postTranslate(-offset, top)
        imageMatrix = panMatrix
    }

    private companion object {
        const val PAN_SPEED_DP_PER_FRAME = 0.25f
    }
}
