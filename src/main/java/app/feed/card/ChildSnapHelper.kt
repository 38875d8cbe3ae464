/*
 * Snaps a vertically scrolling list so that the nearest allowed child lands on the list's center.
 * Children that the predicate rejects are never snap targets. Flings keep the default scrolling.
 */
package app.feed.card

import android.view.View
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class ChildSnapHelper(private val canSnapToChild: (View) -> Boolean) : LinearSnapHelper() {

    private var orientationHelper: OrientationHelper? = null

    /**
     * Reuses the cached helper while the layout manager stays the same and builds a new one when
     * it changes. The helper is always vertical, whatever the manager's orientation.
     */
    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        orientationHelper?.let {
            if (it.layoutManager == layoutManager) {
                return it
            }
        }

        return OrientationHelper.createVerticalHelper(layoutManager).also {
            this.orientationHelper = it
        }
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val childCount = layoutManager.childCount
        if (childCount == 0) {
            return null
        }
        val orientationHelper = getOrientationHelper(layoutManager)
        // With clipToPadding, this is the center of the padded area: 100 top padding and 800
        // usable pixels give 100 + 400 = 500. Otherwise it is half of the helper's end.
        val center = if (layoutManager.clipToPadding) {
            orientationHelper.startAfterPadding + orientationHelper.totalSpace / 2
        } else {
            orientationHelper.end / 2
        }

        var minCenterDiff = Int.MAX_VALUE
        var closestChildView: View? = null
        for (i in 0 until childCount) {
            val child = layoutManager.getChildAt(i)
            if (child != null && canSnapToChild(child)) {
                val childCenter = orientationHelper.getDecoratedStart(child) + orientationHelper.getDecoratedMeasurement(child) / 2
                val centerDiff = abs(childCenter - center)
                // The strict comparison keeps the first of two equally close children. Null comes
                // back when no child passes the predicate.
                if (centerDiff < minCenterDiff) {
                    minCenterDiff = centerDiff
                    closestChildView = child
                }
            }
        }
        return closestChildView
    }

    /**
     * Returning false lets RecyclerView run its normal fling. The snap comes afterwards, through
     * findSnapView, once scrolling settles.
     */
    override fun onFling(velocityX: Int, velocityY: Int) = false
}
