package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import flipboard.model.Image
import flipboard.util.ImageLoader

/**
 * Shows up to four images as one block: one fills it, two sit side by side, three put one large
 * image beside two stacked ones, four make a 2x2 grid. Each image is a tappable [FLMediaView].
 */
class FLMediaViewGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    /**
     * One piece of media in the group.
     */
    sealed class MediaItem {
        class ImageItem(val image: Image) : MediaItem()
    }

    private val gap = (2 * resources.displayMetrics.density).toInt()
    private var items: List<MediaItem> = emptyList()

    fun setImages(images: List<Image>, onClickListener: OnClickListener?, onLongClickListener: OnLongClickListener?) {
        setItems(images.map { MediaItem.ImageItem(it) }, onClickListener, onLongClickListener)
    }

    /**
     * Shows the first four items; the views of a previous call are reused.
     */
    fun setItems(items: List<MediaItem>, onClickListener: OnClickListener?, onLongClickListener: OnLongClickListener?) {
        this.items = items.take(MAX_ITEMS)
        while (childCount > this.items.size) {
            removeViewAt(childCount - 1)
        }
        while (childCount < this.items.size) {
            addView(FLMediaView(context), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        this.items.forEachIndexed { index, item ->
            val mediaView = getChildAt(index) as FLMediaView
            mediaView.clear()
            mediaView.setOnClickListener(onClickListener)
            mediaView.setOnLongClickListener(onLongClickListener)
            mediaView.isClickable = onClickListener != null
            mediaView.isLongClickable = onLongClickListener != null
            when (item) {
                is MediaItem.ImageItem -> ImageLoader.with(context).load(item.image).into(mediaView)
            }
        }
        requestLayout()
    }

    /**
     * Drawn over all the images, for example a gradient that keeps text on top readable.
     */
    fun setMediaViewGroupForeground(drawable: Drawable?) {
        foreground = drawable
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            MeasureSpec.getSize(heightMeasureSpec)
        } else {
            // Without an exact height the first image's shape decides it, 16:9 when unknown.
            val firstImage = (items.firstOrNull() as? MediaItem.ImageItem)?.image
            val ratio = firstImage?.aspectRatio()?.takeIf { it > 0f } ?: DEFAULT_ASPECT_RATIO
            val wanted = (width / ratio).toInt()
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) minOf(wanted, MeasureSpec.getSize(heightMeasureSpec)) else wanted
        }
        setMeasuredDimension(width, height)
        cells(width, height).forEachIndexed { index, cell ->
            getChildAt(index).measure(
                MeasureSpec.makeMeasureSpec(cell.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cell.height, MeasureSpec.EXACTLY)
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        cells(r - l, b - t).forEachIndexed { index, cell ->
            getChildAt(index).layout(cell.left, cell.top, cell.left + cell.width, cell.top + cell.height)
        }
    }

    /**
     * The place of each child in a block of the given size.
     */
    private fun cells(width: Int, height: Int): List<Cell> {
        val halfWidth = (width - gap) / 2
        val halfHeight = (height - gap) / 2
        val right = width - halfWidth
        val bottom = height - halfHeight
        return when (childCount) {
            0 -> emptyList()
            1 -> listOf(Cell(0, 0, width, height))
            2 -> listOf(Cell(0, 0, halfWidth, height), Cell(right, 0, halfWidth, height))
            3 -> listOf(Cell(0, 0, halfWidth, height), Cell(right, 0, halfWidth, halfHeight), Cell(right, bottom, halfWidth, halfHeight))
            else -> listOf(
                Cell(0, 0, halfWidth, halfHeight), Cell(right, 0, halfWidth, halfHeight),
                Cell(0, bottom, halfWidth, halfHeight), Cell(right, bottom, halfWidth, halfHeight)
            )
        }
    }

    private class Cell(val left: Int, val top: Int, val width: Int, val height: Int)

    private companion object {
        const val MAX_ITEMS = 4
        const val DEFAULT_ASPECT_RATIO = 16f / 9f
    }
}
