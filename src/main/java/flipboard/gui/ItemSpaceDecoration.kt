package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts a gap of the given pixels between neighbouring items of a list, across its scrolling
 * direction: before every item but the first.
 */
class ItemSpaceDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION || position == 0) {
            outRect.set(0, 0, 0, 0)
            return
        }
        val vertical = (parent.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.VERTICAL
        when {
            vertical -> outRect.set(0, space, 0, 0)
            parent.layoutDirection == View.LAYOUT_DIRECTION_RTL -> outRect.set(0, 0, space, 0)
            else -> outRect.set(space, 0, 0, 0)
        }
    }
}
