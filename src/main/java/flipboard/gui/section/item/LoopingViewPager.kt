/*
 * Shows a list of sections in a pager that wraps around and advances by itself on a timer.
 * setCardSections adds one padding page at each end. When scrolling stops on a padding page, the
 * scroll-state listener jumps to the matching real page, and autoScrollRunnable moves forward one
 * page every five seconds. loopPosition is the shared cursor: the runnable advances it, the idle
 * handler resyncs it and startAutoScroll restores it. Attach, detach and touch events start and
 * stop the timer.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.ConfigSectionPagerAdapter
import flipboard.model.ConfigSection
import flipboard.util.AppLogger
import java.lang.reflect.Field

/**
 * ViewPager with auto scroll and infinite scroll support.
 */
class LoopingViewPager(context: Context) : ViewPager(context) {
    /**
     * Adapter size including both padding pages, so two more than the section count; it stays zero
     * until setCardSections runs, which makes startAutoScroll do nothing.
     */
    private var pageCount = 0
    /**
     * Index 1 is the first real section, because index 0 holds the padding copy of the last one.
     */
    private var loopPosition = 1
    private val autoScrollRunnable = object : Runnable {
        override fun run() {
            loopPosition++
            setCurrentItem(loopPosition, true)
            // The runnable reposts itself, so one start keeps it firing every 5 s until
            // stopAutoScroll removes it.
            postDelayed(this, 5000L)
        }
    }

    init {
        addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
                if (state == SCROLL_STATE_IDLE) {
                    // Jump from the padding pages back onto the matching real page
                    val lastIndex = pageCount - 2
                    // With sections A, B, C the pages are C, A, B, C, A, pageCount is 5 and
                    // lastIndex is 3. Resting on 0 jumps to 3 (C) without animation, resting on 4
                    // jumps to 1 (A), and any other index becomes loopPosition as is.
                    loopPosition = if (currentItem == 0) {
                        setCurrentItem(lastIndex, false)
                        lastIndex
                    } else if (currentItem > lastIndex) {
                        setCurrentItem(1, false)
                        1
                    } else {
                        currentItem
                    }
                }
            }
        })

        // Slow scrolling speed
        try {
            // Both fields are looked up by name through reflection; if either lookup fails, the
            // exception is logged and the default scroller stays in place.
            val mScrollerField: Field = ViewPager::class.java.getDeclaredField("mScroller")
            mScrollerField.isAccessible = true
            val mInterpolatorField: Field = ViewPager::class.java.getDeclaredField("sInterpolator")
            mInterpolatorField.isAccessible = true
            val interpolator = mInterpolatorField[null] as Interpolator
            val scroller = DurationScroller(getContext(), interpolator)
            scroller.setScrollFactor(3.0)
            mScrollerField[this] = scroller
        } catch (e: NoSuchFieldException) {
            AppLogger.getDefault().logException(e)
        } catch (e: IllegalAccessException) {
            AppLogger.getDefault().logException(e)
        }
    }

    fun startAutoScroll(delay: Long) {
        stopAutoScroll()
        if (pageCount > 0) {
            // Puts the pager back on the tracked page, then waits delay ms before the first
            // advance.
            currentItem = loopPosition
            postDelayed(autoScrollRunnable, delay)
        }
    }

    fun stopAutoScroll() {
        removeCallbacks(autoScrollRunnable)
    }

    fun setCardSections(cardSections: List<ConfigSection>) {
        // Pad each end with the section from the opposite end so paging can wrap around
        val sectionList = mutableListOf<ConfigSection>()
        // Needs at least one section, because an empty list throws IndexOutOfBoundsException here;
        // a single section X gives the pages X, X, X.
        sectionList.add(cardSections[cardSections.size - 1])
        sectionList.addAll(cardSections)
        sectionList.add(cardSections[0])
        val adapter = ConfigSectionPagerAdapter(context, sectionList)
        setAdapter(adapter)
        pageCount = adapter.getCount()
    }

    private class DurationScroller(
        context: Context,
        interpolator: Interpolator,
    ) : Scroller(context, interpolator) {
        private var mScrollFactor = 1.0

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // Stretches every requested duration by mScrollFactor, so with 3.0 a 200 ms scroll
            // runs 600 ms; toInt truncates the product.
            super.startScroll(startX, startY, dx, dy, (duration * mScrollFactor).toInt())
        }

        fun setScrollFactor(scrollFactor: Double) {
            mScrollFactor = scrollFactor
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The first advance comes 2 s after attach, and only if sections were already set.
        startAutoScroll(2000L)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoScroll()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        stopAutoScroll()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> stopAutoScroll()
            // Auto scroll resumes 5 s after the finger lifts or the gesture is cancelled.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> startAutoScroll(5000L)
            MotionEvent.ACTION_MOVE -> stopAutoScroll()
        }
        return super.onTouchEvent(ev)
    }

    companion object
}
