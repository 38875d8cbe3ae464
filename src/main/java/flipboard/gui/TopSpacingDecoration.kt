/*
 * Adds spacing pixels above each item whose adapter position is below threshold and leaves the
 * other edges at zero. For example, a threshold of 2 pads positions 0 and 1.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class TopSpacingDecoration(private val threshold: Int, private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect,
                                view: View,
                                parent: RecyclerView,
                                state: RecyclerView.State) {
        // A view with no adapter position reports -1, which is also below threshold.
        outRect.set(0, if (parent.getChildAdapterPosition(view) < threshold) spacing else 0, 0, 0)
    }
}
