package flipboard.gui.comments

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import flipboard.util.ImageLoader

/**
 * A row of round avatars that overlap by a third of their size, each with a white ring, the first
 * one on top. A face without an image shows the first letter of its name.
 */
class OverlappingFacePileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    /**
     * One person in the pile: the name gives the fallback letter, the image URL the picture.
     */
    data class Face(val name: String?, val imageUrl: String?)

    private var avatarSize = (32 * resources.displayMetrics.density).toInt()

    init {
        // The first face is drawn last, so it sits on top of the one after it.
        isChildrenDrawingOrderEnabled = true
    }

    fun setAvatarSize(size: Int) {
        if (avatarSize != size) {
            avatarSize = size
            requestLayout()
        }
    }

    fun setFacePileList(faces: List<Face>) {
        removeAllViews()
        faces.forEach { face ->
            val faceView = FaceView(context, face.name)
            faceView.contentDescription = face.name
            face.imageUrl?.let { url -> ImageLoader.with(context).load(url).into(faceView) }
            addView(faceView, LayoutParams(avatarSize, avatarSize))
        }
        requestLayout()
    }

    private val step: Int
        get() = avatarSize - avatarSize / 3

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = childCount
        val spec = MeasureSpec.makeMeasureSpec(avatarSize, MeasureSpec.EXACTLY)
        for (i in 0 until count) {
            getChildAt(i).measure(spec, spec)
        }
        val contentWidth = if (count == 0) 0 else avatarSize + (count - 1) * step
        setMeasuredDimension(
            resolveSize(contentWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize((if (count == 0) 0 else avatarSize) + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val left = if (rtl) r - l - paddingRight - avatarSize - i * step else paddingLeft + i * step
            child.layout(left, paddingTop, left + avatarSize, paddingTop + avatarSize)
        }
    }

    override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int) = childCount - 1 - drawingPosition

    /**
     * A round picture with a white ring, or the name's first letter on grey without one.
     */
    private class FaceView(context: Context, name: String?) : AppCompatImageView(context) {
        private val initial = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: ""
        private val clip = Path()
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
        private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
        }
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }

        init {
            scaleType = ScaleType.CENTER_CROP
        }

        override fun onDraw(canvas: Canvas) {
            val radius = minOf(width, height) / 2f
            val cx = width / 2f
            val cy = height / 2f
            clip.reset()
            clip.addCircle(cx, cy, radius, Path.Direction.CW)
            canvas.save()
            canvas.clipPath(clip)
            if (drawable == null) {
                canvas.drawCircle(cx, cy, radius, fillPaint)
                textPaint.textSize = radius
                canvas.drawText(initial, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
            } else {
                super.onDraw(canvas)
            }
            canvas.restore()
            ringPaint.strokeWidth = maxOf(1f, radius / 12f)
            canvas.drawCircle(cx, cy, radius - ringPaint.strokeWidth / 2f, ringPaint)
        }
    }
}
