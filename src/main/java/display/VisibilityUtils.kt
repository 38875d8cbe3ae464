package display

import android.view.View
import viewhelpers.ActiveStateHelper

/**
 * Tells the views of a page that it became visible to the user or hidden (a page of a pager is
 * shown or left); the views track impressions and start or stop their media accordingly.
 */
object VisibilityUtils {

    @JvmStatic
    fun applyVisibility(view: View?, visible: Boolean) {
        ActiveStateHelper.dispatchActive(view, visible)
    }
}
