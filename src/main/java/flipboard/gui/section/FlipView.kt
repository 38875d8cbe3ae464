package flipboard.gui.section

import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

/**
 * Pages that the user flips through vertically, one screen at a time. Listeners hear the progress
 * of each flip (0 at the page it starts from, 1 at the page it goes to) and each page selection.
 */
class FlipView(context: Context) : FrameLayout(context) {
    private val pager = ViewPager2(context).apply { orientation = ViewPager2.ORIENTATION_VERTICAL }
    private val flipProgressListeners = mutableListOf<(Float, Int, Int) -> Unit>()
    private val pageSelectedListeners = mutableListOf<(Int, Boolean) -> Unit>()
    private var blockParentTouchesAfterFirstPage = false
    private var restingPage = 0
    private var flipTarget: Int? = null
    private var userFlip = false

    init {
        addView(pager, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val (toPage, progress) = when {
                    // At rest: arrived at another page, or back where the flip started.
                    positionOffset == 0f -> if (position == restingPage) (flipTarget ?: return) to 0f else position to 1f
                    // Going back, the pager reports the page above with an offset that falls to 0.
                    position < restingPage -> position to 1f - positionOffset
                    else -> position + 1 to positionOffset
                }
                flipTarget = if (progress == 0f) null else toPage
                flipProgressListeners.toList().forEach { it(progress, restingPage, toPage) }
            }

            override fun onPageSelected(position: Int) {
                pageSelectedListeners.toList().forEach { it(position, userFlip) }
            }

            override fun onPageScrollStateChanged(state: Int) {
                when (state) {
                    ViewPager2.SCROLL_STATE_DRAGGING -> userFlip = true
                    ViewPager2.SCROLL_STATE_IDLE -> {
                        restingPage = pager.currentItem
                        flipTarget = null
                        userFlip = false
                    }
                }
            }
        })
    }

    /** The pages to flip through. */
    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        pager.adapter = adapter
    }

    /** The holder of the page at position while it is laid out, else null. */
    internal fun pageHolder(position: Int): RecyclerView.ViewHolder? =
            (pager.getChildAt(0) as? RecyclerView)?.findViewHolderForAdapterPosition(position)

    val currentPage: Int
        get() = pager.currentItem

    /** Shows the page at once (no flip) or with a flip animation. */
    fun setCurrentPage(page: Int, animate: Boolean) {
        pager.setCurrentItem(page, animate)
        if (!animate) restingPage = pager.currentItem
    }

    fun addFlipProgressListener(listener: (Float, Int, Int) -> Unit) {
        flipProgressListeners.add(listener)
    }

    /** Removes a listener equal to the given one (a bound reference to the same function). */
    fun removeFlipProgressListener(listener: (Float, Int, Int) -> Unit) {
        flipProgressListeners.remove(listener)
    }

    fun addPageSelectedListener(listener: (Int, Boolean) -> Unit) {
        pageSelectedListeners.add(listener)
    }

    fun removePageSelectedListener(listener: (Int, Boolean) -> Unit) {
        pageSelectedListeners.remove(listener)
    }

    /**
     * Past the first page, flips belong to this view alone: a parent (such as pull-to-refresh)
     * no longer takes over the gesture.
     */
    fun setBlockParentTouchesAfterFirstPage(block: Boolean) {
        blockParentTouchesAfterFirstPage = block
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && blockParentTouchesAfterFirstPage && pager.currentItem > 0) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return super.onInterceptTouchEvent(ev)
    }

    /** Upwards (back to earlier pages) the view can move on any page but the first. */
    override fun canScrollVertically(direction: Int): Boolean =
            if (direction < 0) pager.currentItem > 0 else pager.canScrollVertically(direction)
}
