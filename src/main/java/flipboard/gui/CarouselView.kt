package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.SparseArray
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A horizontally paged carousel: its adapter builds a view for each item, the pages sit under a
 * header with the carousel's title, a page indicator follows the scroll, and an arrow can hint that
 * there are more pages. Page views are reused by view type.
 */
class CarouselView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Builds the page view of each item; recycledView is an earlier page of the same view type
     * that may be reused, or null.
     */
    interface CarouselViewAdapter<T> {
        fun createItemView(item: T, position: Int, recycledView: View?, container: ViewGroup): View
        fun getItemViewType(item: T, position: Int): Int
    }

    private val density = resources.displayMetrics.density
    private val viewPager = ViewPager(context)
    private val headerView = TextView(context)
    private val arrowHintView = TextView(context)
    private val adIndicatorView = TextView(context)
    private val pageIndicatorView = PageIndicatorView(context, INDICATOR_STYLE_DOTS, this)

    private var viewAdapter: CarouselViewAdapter<Any?>? = null
    private var items: List<Any?> = emptyList()
    private var onPageChangeListener: ViewPager.OnPageChangeListener? = null
    private val pageViews = SparseArray<View>()
    private val pageViewTypes = HashMap<View, Int>()
    private val recycledViews = SparseArray<MutableList<View>>()

    private val pagerAdapter = object : PagerAdapter() {
        override fun getCount() = items.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val adapter = checkNotNull(viewAdapter) { "setViewAdapter must be called before setItems" }
            val item = items[position]
            val viewType = adapter.getItemViewType(item, position)
            val recycled = recycledViews[viewType]?.removeLastOrNull()
            val view = adapter.createItemView(item, position, recycled, container)
            (view.parent as? ViewGroup)?.removeView(view)
            container.addView(view)
            pageViews.put(position, view)
            pageViewTypes[view] = viewType
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val view = obj as View
            container.removeView(view)
            if (pageViews[position] === view) {
                pageViews.remove(position)
            }
            pageViewTypes.remove(view)?.let { viewType ->
                val pool = recycledViews[viewType] ?: mutableListOf<View>().also { recycledViews.put(viewType, it) }
                pool.add(view)
            }
        }

        override fun isViewFromObject(view: View, obj: Any) = view === obj

        // Every page is rebuilt after a change, so a refresh asks the adapter again.
        override fun getItemPosition(obj: Any) = POSITION_NONE
    }

    init {
        viewPager.id = View.generateViewId()
        viewPager.adapter = pagerAdapter
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val padding = dp(16)
        headerView.setPadding(padding, padding, padding, dp(8))
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        headerView.setTypeface(headerView.typeface, Typeface.BOLD)
        headerView.maxLines = 2
        headerView.visibility = GONE
        addView(headerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))

        arrowHintView.text = ARROW
        arrowHintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
        arrowHintView.setTextColor(Color.WHITE)
        arrowHintView.setShadowLayer(4 * density, 0f, 0f, Color.BLACK)
        arrowHintView.setPadding(padding, padding, padding, padding)
        arrowHintView.visibility = GONE
        arrowHintView.setOnClickListener { viewPager.setCurrentItem(viewPager.currentItem + 1, true) }
        addView(arrowHintView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))

        adIndicatorView.setText(R.string.sponsored)
        adIndicatorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        adIndicatorView.setTextColor(Color.WHITE)
        adIndicatorView.setPadding(dp(6), dp(2), dp(6), dp(2))
        adIndicatorView.background = GradientDrawable().apply {
            cornerRadius = 2 * density
            setColor(Color.argb(153, 0, 0, 0))
        }
        adIndicatorView.visibility = GONE
        addView(adIndicatorView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            setMargins(padding, padding, padding, padding)
        })

        addView(pageIndicatorView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = dp(8)
        })

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                pageIndicatorView.setScroll(position, positionOffset)
                onPageChangeListener?.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                // The hint has done its job once the user has moved on.
                arrowHintView.visibility = GONE
                onPageChangeListener?.onPageSelected(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                onPageChangeListener?.onPageScrollStateChanged(state)
            }
        })
    }

    /**
     * Must come before [setItems]; the adapter's item type must match the items'.
     */
    fun <T> setViewAdapter(adapter: CarouselViewAdapter<T>) {
        @Suppress("UNCHECKED_CAST")
        viewAdapter = adapter as CarouselViewAdapter<Any?>
    }

    fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        onPageChangeListener = listener
    }

    /**
     * Shows these items from the first page; the listener hears that page selected.
     */
    fun <T> setItems(items: List<T>) {
        this.items = items.toList()
        clearRecycledViews()
        pagerAdapter.notifyDataSetChanged()
        viewPager.setCurrentItem(0, false)
        pageIndicatorView.setIndicatorCount(if (this.items.size > 1) this.items.size else 0)
        pageIndicatorView.setScroll(0, 0f)
        arrowHintView.visibility = GONE
        adIndicatorView.visibility = GONE
        if (this.items.isNotEmpty()) {
            onPageChangeListener?.onPageSelected(0)
        }
    }

    fun isValidPage(page: Int) = page in items.indices

    /**
     * The number of pages.
     */
    val viewCount: Int
        get() = items.size

    /**
     * The view of the page at this position while it is built (the current page and its
     * neighbours), else null.
     */
    fun getPageView(position: Int): View? = pageViews[position]

    /**
     * The height the header takes over the top of the pages; 0 without a header.
     */
    val headerHeight: Int
        get() {
            if (headerView.visibility == GONE) {
                return 0
            }
            if (headerView.measuredHeight == 0) {
                val widthSpec = if (width > 0) MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                headerView.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            }
            return headerView.measuredHeight
        }

    /**
     * Titles the carousel with its item's title, or the section's when the item has none.
     */
    fun bindHeader(section: Section, item: FeedItem) {
        val title: String? = item.title?.takeIf { it.isNotBlank() } ?: section.title
        headerView.text = title
        headerView.visibility = if (title.isNullOrBlank()) GONE else VISIBLE
    }

    fun showArrowHint() {
        arrowHintView.visibility = VISIBLE
        arrowHintView.bringToFront()
    }

    fun showAdIndicator() {
        adIndicatorView.visibility = VISIBLE
    }

    /**
     * Builds every page again from the adapter; with keepPosition the current page stays,
     * otherwise the carousel goes back to its first page.
     */
    fun refreshLayout(keepPosition: Boolean) {
        val position = viewPager.currentItem
        clearRecycledViews()
        pagerAdapter.notifyDataSetChanged()
        viewPager.setCurrentItem(if (keepPosition && isValidPage(position)) position else 0, false)
    }

    private fun clearRecycledViews() {
        recycledViews.clear()
    }

    private fun dp(value: Int) = (value * density).toInt()

    private companion object {
        const val INDICATOR_STYLE_DOTS = "dots"
        const val ARROW = "\u203A"
    }
}
