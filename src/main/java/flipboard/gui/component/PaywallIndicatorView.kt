package flipboard.gui.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A small badge with a padlock that marks an item behind a paywall. Over an image (overlay) it is
 * white on a dark pill; otherwise dark on a light pill. The small variant is two thirds the size.
 */
class PaywallIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val lockPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shacklePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rect = RectF()
    private var overlay = false
    private var smallVariant = false

    init {
        updateColors()
    }

    /**
     * Back to the plain, full-size badge, as a recycled view needs before it is bound again.
     */
    fun reset() {
        overlay = false
        smallVariant = false
        updateColors()
        requestLayout()
        invalidate()
    }

    fun setOverlay(overlay: Boolean) {
        if (this.overlay != overlay) {
            this.overlay = overlay
            updateColors()
            invalidate()
        }
    }

    fun setUseSmallVariant(small: Boolean) {
        if (smallVariant != small) {
            smallVariant = small
            requestLayout()
            invalidate()
        }
    }

    private fun updateColors() {
        backgroundPaint.color = if (overlay) OVERLAY_BACKGROUND else PLAIN_BACKGROUND
        val foreground = if (overlay) Color.WHITE else PLAIN_FOREGROUND
        lockPaint.color = foreground
        shacklePaint.color = foreground
    }

    private val badgeSize: Int
        get() = ((if (smallVariant) 16 else 24) * density).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = badgeSize
        setMeasuredDimension(
            resolveSize(size + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(size + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val size = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        if (size <= 0f) {
            return
        }
        rect.set(left, top, left + size, top + size)
        canvas.drawRoundRect(rect, size / 2f, size / 2f, backgroundPaint)

        // The padlock: a rounded body in the lower half, and the shackle arching above it.
        val bodyWidth = size * 0.44f
        val bodyHeight = size * 0.32f
        val centerX = left + size / 2f
        val bodyTop = top + size * 0.46f
        rect.set(centerX - bodyWidth / 2f, bodyTop, centerX + bodyWidth / 2f, bodyTop + bodyHeight)
        canvas.drawRoundRect(rect, size * 0.05f, size * 0.05f, lockPaint)
        val shackleRadius = bodyWidth * 0.32f
        shacklePaint.strokeWidth = size * 0.07f
        rect.set(centerX - shackleRadius, bodyTop - shackleRadius * 1.6f, centerX + shackleRadius, bodyTop + shackleRadius * 0.4f)
        canvas.drawArc(rect, 180f, 180f, false, shacklePaint)
        canvas.drawLine(rect.left, rect.centerY(), rect.left, bodyTop, shacklePaint)
        canvas.drawLine(rect.right, rect.centerY(), rect.right, bodyTop, shacklePaint)
    }

    private companion object {
        val OVERLAY_BACKGROUND = Color.argb(153, 0, 0, 0)
        val PLAIN_BACKGROUND = Color.argb(255, 238, 238, 238)
        val PLAIN_FOREGROUND = Color.argb(255, 51, 51, 51)
    }
}
