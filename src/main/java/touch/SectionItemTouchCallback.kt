package touch

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag-to-reorder (and optionally swipe) for a list of sections. Rows the adapter allows can be
 * dragged along the list's direction; drags are started by the caller (e.g. from a handle), not
 * by a long press. The adapter hears each step of a drag and, once the row is dropped somewhere
 * new, where it went.
 */
class SectionItemTouchCallback(
        private val adapter: ItemTouchCallbackAdapter,
        private val layoutManager: LinearLayoutManager,
        private val swipeEnabled: Boolean
) : ItemTouchHelper.Callback() {

    interface ItemTouchCallbackAdapter {
        fun isDraggable(viewHolder: RecyclerView.ViewHolder): Boolean

        /** A row dragged from [fromPos] was dropped at [toPos]; [to] is the last row it passed. */
        fun onDragFinished(fromPos: Int, from: RecyclerView.ViewHolder?, toPos: Int, to: RecyclerView.ViewHolder?)

        fun onItemSwiped(position: Int)

        fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder)
    }

    private var dragFrom = RecyclerView.NO_POSITION
    private var dragged: RecyclerView.ViewHolder? = null
    private var lastTarget: RecyclerView.ViewHolder? = null

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!adapter.isDraggable(viewHolder)) return makeMovementFlags(0, 0)
        val vertical = layoutManager.orientation == RecyclerView.VERTICAL
        val dragFlags = if (vertical) ItemTouchHelper.UP or ItemTouchHelper.DOWN else ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        val swipeFlags = when {
            !swipeEnabled -> 0
            vertical -> ItemTouchHelper.START or ItemTouchHelper.END
            else -> ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = swipeEnabled

    /** Rows that can't be dragged (headers, fixed rows) can't be passed over either. */
    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
            adapter.isDraggable(target)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        lastTarget = target
        adapter.onItemMoved(viewHolder, target)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter.onItemSwiped(viewHolder.bindingAdapterPosition)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            dragFrom = viewHolder.bindingAdapterPosition
            dragged = viewHolder
            lastTarget = null
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val from = dragFrom
        val holder = dragged
        dragFrom = RecyclerView.NO_POSITION
        dragged = null
        if (holder !== viewHolder || from == RecyclerView.NO_POSITION) return
        val to = viewHolder.bindingAdapterPosition
        if (to != RecyclerView.NO_POSITION && to != from) {
            adapter.onDragFinished(from, holder, to, lastTarget)
        }
        lastTarget = null
    }
}
