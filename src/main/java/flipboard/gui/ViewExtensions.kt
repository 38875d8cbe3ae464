/*
 * Two view helpers: one collects the view holders of fully visible items in a RecyclerView with a
 * LinearLayoutManager, the other sets start and end margins and resolves them for the layout
 * direction.
 */
package flipboard.gui

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.findVisibleViewHolders(): List<RecyclerView.ViewHolder> {
    val layoutManager = this.layoutManager as? LinearLayoutManager
    val adapter = this.adapter

    if (layoutManager != null && adapter != null && adapter.itemCount > 0) {
        val totalItems = adapter.itemCount - 1

        // When no item is fully visible, both finders return -1 and the clamp turns each into 0;
        // with 10 items, only position 0 is then checked.
        val firstVisible =
            layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, totalItems)
        val lastVisible =
            layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, totalItems)

        val itemViewHolders = mutableListOf<RecyclerView.ViewHolder>()

        for (i in firstVisible..lastVisible) {
            // A position with no holder currently laid out returns null and is skipped.
            val viewHolder = findViewHolderForAdapterPosition(i)
            if (viewHolder != null) {
                itemViewHolders.add(viewHolder)
            }
        }
        return itemViewHolders
    } else {
        return emptyList()
    }
}

fun ViewGroup.MarginLayoutParams.setMarginsRelative(start: Int, top: Int, end: Int, bottom: Int) {
    marginStart = start
    topMargin = top
    marginEnd = end
    bottomMargin = bottom
    // Converts start and end into left and right margins using the direction stored in these
    // params.
    resolveLayoutDirection(layoutDirection)
}
