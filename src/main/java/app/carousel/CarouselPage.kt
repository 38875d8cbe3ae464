package app.carousel

import android.view.View

/**
 * A page of the home carousel as the pager sees it: its view, and whether it is the page the user
 * is on.
 */
interface CarouselPage {
    fun getContentView(): View?
    fun setPageActive(active: Boolean, fromUser: Boolean)
}
