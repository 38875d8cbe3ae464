/*
 * Adds to ViewPager programmatic scrolls with a chosen duration and a quintic ease-out, by putting
 * a custom Scroller in place through reflection. setCurrentItemWithDelay sets scrollDuration,
 * blocks all touch and stores a callback. A page-change listener undoes all three when the pager
 * goes idle. A separate switch turns off swiping while children still receive touches. Activation
 * changes are forwarded to the adapter's current page or cover page.
 */
package flipboard.gui

import activation.Activatable
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import app.carousel.HomeCarouselAdapter
import viewhelpers.ActiveStateHelper

/**
 * A ViewPager for use in the home carousel with UI improvements suitable for a primary navigation
 * view pager.
 */
class HomeCarouselViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs), Activatable {
    /**
     * Last value passed to onActiveChanged.
     */
    var active = false
    // Scroll duration in ms used by the scroller; -1 keeps the default duration.
    private var scrollDuration = -1
    /**
     * False while a programmatic scroll or its delay is pending. Every touch is dropped until the
     * pager reports idle.
     */
    private var dispatchEnabled = true
    /**
     * Run once when the pager next reaches the idle state.
     */
    private var pendingCallback: (() -> Unit)? = null
    private val interpolator = Interpolator { t -> easeOutQuint(t) }
    private var scrollEnabled = true

    /**
     * Scrolls to the given item with an optional delay.
     * @param targetItem item to scroll to
     * @param delay time in ms to delay the scrolling for
     */
    fun setCurrentItemWithDelay(targetItem: Int, duration: Int, delay: Long = 0L, callback: (() -> Unit)? = null) {
        // Already on the target: the callback runs immediately and no state changes, so touch
        // stays enabled.
        if (currentItem == targetItem) {
            callback?.invoke()
            return
        }
        scrollDuration = duration
        dispatchEnabled = false
        // A callback still waiting from an earlier scroll runs now, before it is replaced, so it
        // is not lost.
        pendingCallback?.invoke()
        pendingCallback = callback
        if (delay > 0L) {
            // Touch stays disabled for the whole delay as well as the scroll.
            postDelayed(Runnable { setCurrentItem(targetItem) }, delay)
        } else {
            setCurrentItem(targetItem)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return dispatchEnabled && super.dispatchTouchEvent(ev)
    }

    override fun onActiveChanged(active: Boolean): Boolean {
        this.active = active
        val adapter = adapter
        if (adapter is HomeCarouselAdapter) {
            val position = adapter.currentPosition
            // The cover page gets the activation through its content view. Any other page gets it
            // through setPageActive, with true as the second argument.
            if (position == adapter.getCoverPosition()) {
                ActiveStateHelper.dispatchActive(adapter.getCoverPage()?.getContentView(), active)
            } else {
                adapter.getPage(position)?.setPageActive(active, true)
            }
        }
        return active
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onTouchEvent(ev)
    }

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    private fun easeOutQuint(t: Float): Float {
        // Computes (t-1)^5 + 1. For example, t=0 gives 0, t=0.5 gives 0.96875 and t=1 gives 1, so
        // nearly all movement happens in the first half.
        return (t-1).times(t-1).times(t-1).times(t-1).times(t-1) + 1
    }

    private inner class CarouselScroller(context: Context, interpolator: Interpolator) :
            Scroller(context, interpolator) {

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // A duration set by setCurrentItemWithDelay replaces the one requested by the pager.
            super.startScroll(startX, startY, dx, dy, if (scrollDuration != -1) scrollDuration else duration)
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            if (scrollDuration != -1) {
                super.startScroll(startX, startY, dx, dy, scrollDuration)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }
    }

    init {
        // Replaces the pager's internal scroller to control scroll duration and easing.
        try {
            // If the field is missing or cannot be set, the exceptions are swallowed and the
            // default scroller stays. Duration and easing are then not applied, but the idle
            // listener still resets the state.
            val field = ViewPager::class.java.getDeclaredField("mScroller")
            field.isAccessible = true
            val scroller = CarouselScroller(context, interpolator)
            field.set(this, scroller)
        } catch (ignored: NoSuchFieldException) {
        } catch (ignored: IllegalArgumentException) {
        } catch (ignored: IllegalAccessException) {
        }
        this.addOnPageChangeListener(object: SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scrollDuration = -1
                    dispatchEnabled = true
                    // The callback is cleared before it is invoked, so a callback that starts
                    // another scroll can store a new one.
                    val callback = pendingCallback
                    pendingCallback = null
                    callback?.invoke()
                }
            }
        })
    }
}
