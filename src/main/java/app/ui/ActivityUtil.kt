package app.ui

import android.app.Activity
import android.util.DisplayMetrics
import flipboard.util.ProfileNavigator

/**
 * Screen-level helpers: the help pages, and sizes that ignore split-screen mode.
 */
object ActivityUtil {

    /** Opens the account help pages; does nothing without an activity. */
    fun openHelp(activity: Activity?, navFrom: String) {
        if (activity == null) return
        ProfileNavigator.openHelp(activity, null, navFrom)
    }

    /**
     * [dp] in pixels by the density of the whole display, so a window in split-screen mode gets
     * the same size as a full-screen one.
     */
    fun nonSplitScreenScaledDpToPx(dp: Int, activity: Activity): Int {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getRealMetrics(metrics)
        val density = if (metrics.density > 0f) metrics.density else activity.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }
}
