package flipboard.gui.board

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import app.R
import flipboard.model.Image
import flipboard.util.ImageLoader
import kotlin.math.abs

/**
 * The strip of page titles over a pager: each page's title (its masthead logo when it has one,
 * else its name, with its avatar before it) sits centred over its page and slides with the pager,
 * the neighbouring titles showing dimmed at the sides. Near the last (creator) page the section
 * titles fade out and the creator's title fades in.
 */
class SlidingTitleLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * What the strip shows for each page.
     */
    interface ElementsListener {
        fun getElementCount(): Int
        fun getMastheadLogo(position: Int): Image?
        fun getMastheadAvatar(position: Int): Image?
        fun isCreatorPage(position: Int): Boolean
        fun getTitle(position: Int): CharSequence
        fun isDomesticCreatorPage(position: Int): Boolean
    }

    private val density = resources.displayMetrics.density
    private val titleViews = mutableListOf<TitleView>()
    /** The pager's position, as page index plus the fraction scrolled toward the next page. */
    private var scrollPosition = 0f
    /** From 0 to 1: how far the pager has moved from the last section page onto the creator page. */
    private var creatorSlide = 0f
    private var creatorTitleAlpha = 1f
    private var sourceImageAlpha = 0f

    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            scrollPosition = position + positionOffset
            placeTitles()
        }

        override fun onPageSelected(position: Int) {
            scrollPosition = position.toFloat()
            placeTitles()
        }
    }

    private var pager: ViewPager? = null

    fun setPager(viewPager: ViewPager) {
        pager?.removeOnPageChangeListener(pageChangeListener)
        pager = viewPager
        viewPager.addOnPageChangeListener(pageChangeListener)
        scrollPosition = viewPager.currentItem.toFloat()
        placeTitles()
    }

    /**
     * Builds the titles again from the listener, for example after the pages changed.
     */
    fun setElements(elements: ElementsListener) {
        removeAllViews()
        titleViews.clear()
        for (position in 0 until elements.getElementCount()) {
            val titleView = TitleView(context, elements, position)
            titleViews.add(titleView)
            addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START))
        }
        pager?.let { scrollPosition = it.currentItem.toFloat() }
        requestLayout()
    }

    /**
     * Called as the pager scrolls: slide runs from 0 to 1 while the creator page comes in;
     * titleAlpha is how opaque the creator page wants its title, sourceImageAlpha how opaque the
     * section mastheads stay over it.
     */
    fun onPagerScrolled(slide: Float, titleAlpha: Float, sourceImageAlpha: Float) {
        creatorSlide = slide.coerceIn(0f, 1f)
        creatorTitleAlpha = titleAlpha
        this.sourceImageAlpha = sourceImageAlpha
        placeTitles()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        placeTitles()
    }

    /**
     * Each title is centred over its page when that page is current, half the strip's width
     * away per page otherwise, and fades with its distance from the current page.
     */
    private fun placeTitles() {
        val stripWidth = width
        if (stripWidth == 0) {
            return
        }
        val spacing = stripWidth / 2f
        titleViews.forEachIndexed { position, titleView ->
            val distance = position - scrollPosition
            val centerX = stripWidth / 2f + distance * spacing
            titleView.translationX = centerX - titleView.left - titleView.width / 2f
            val distanceAlpha = (1f - abs(distance) * 0.6f).coerceIn(0f, 1f)
            val modeAlpha = if (titleView.isCreator) {
                creatorTitleAlpha * creatorSlide
            } else {
                1f - creatorSlide
            }
            titleView.alpha = distanceAlpha * modeAlpha
            titleView.setImagesAlpha(maxOf(1f - creatorSlide, sourceImageAlpha))
            titleView.visibility = if (abs(distance) > 2f) INVISIBLE else VISIBLE
        }
    }

    /**
     * One page's title: its avatar, then its masthead logo or its name.
     */
    private inner class TitleView(context: Context, elements: ElementsListener, position: Int) : LinearLayout(context) {
        val isCreator = elements.isCreatorPage(position)
        private val images = mutableListOf<ImageView>()

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val avatar = if (isCreator) null else elements.getMastheadAvatar(position)
            val logo = if (isCreator) null else elements.getMastheadLogo(position)
            if (avatar != null) {
                addImage(avatar, (28 * density).toInt(), (28 * density).toInt()).apply {
                    (layoutParams as LayoutParams).marginEnd = (8 * density).toInt()
                }
            }
            if (logo != null) {
                addImage(logo, LayoutParams.WRAP_CONTENT, (28 * density).toInt()).apply {
                    adjustViewBounds = true
                    maxWidth = (200 * density).toInt()
                }
            } else {
                val title = TextView(context).apply {
                    text = elements.getTitle(position)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    maxWidth = (240 * density).toInt()
                    setTypeface(typeface, Typeface.BOLD)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, if (isCreator) 20f else 16f)
                    if (elements.isDomesticCreatorPage(position)) {
                        setTextColor(ContextCompat.getColor(context, R.color.brand_red))
                    }
                }
                addView(title, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            }
        }

        private fun addImage(image: Image, width: Int, height: Int): ImageView {
            val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            addView(imageView, LayoutParams(width, height))
            images.add(imageView)
            ImageLoader.with(context).load(image).noFade().into(imageView)
            return imageView
        }

        fun setImagesAlpha(alpha: Float) {
            images.forEach { it.alpha = alpha }
        }
    }
}
