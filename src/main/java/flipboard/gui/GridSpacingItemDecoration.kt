/*
 * Spaces grid cells by splitting the horizontal gap across columns and adding the vertical gap
 * above later rows; without a GridLayoutManager no offsets are set.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import util.DisplayUtil

class GridSpacingItemDecoration(context: Context,
                                private val spanCount: Int,
                                private val mHorizontalSpacing: Int = DisplayUtil.dpToPx(context, 2f),
                                private val mVerticalSpacing: Int = DisplayUtil.dpToPx(context, 2f)) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val itemPosition = parent.getChildAdapterPosition(view)
        (parent.layoutManager as? GridLayoutManager)?.let { gridLayoutManager ->
            val startColumn = gridLayoutManager.spanSizeLookup.getSpanIndex(itemPosition, spanCount)
            val spanSize = gridLayoutManager.spanSizeLookup.getSpanSize(itemPosition)
            val column = startColumn % spanCount
            val endColumn = (startColumn + spanSize - 1) % spanCount
            // With spanCount 3 and spacing 6, a one-span item in column 1 gets left 6*1/3=2 and
            // right 6-6*2/3=2. Column 0 gets 0 and 4, and column 2 gets 4 and 0. Each gap between
            // neighbours therefore totals 6 and the outer edges get none.
            val leftButGravityLeft = mHorizontalSpacing * column / spanCount
            val rightButGravityLeft = mHorizontalSpacing - (mHorizontalSpacing * (endColumn + 1) / spanCount)
            // In right-to-left layouts the two sides swap, so the edge columns still get no outer
            // space.
            if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                outRect.left = rightButGravityLeft
                outRect.right = leftButGravityLeft
            } else {
                outRect.left = leftButGravityLeft
                outRect.right = rightButGravityLeft
            }
            // An item whose position is no greater than its span index gets no top gap; with
            // one-span items that is exactly the first row, e.g. positions 0 to 2 when spanCount
            // is 3.
            if (itemPosition > startColumn) {
                outRect.top = mVerticalSpacing
            }
        }
    }
}
