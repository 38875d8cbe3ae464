/*
 * Inflates a layout holding a recycler wrapper and a text view, then shows one or the other.
 * Callers fill the list through activePageRecyclerViewWrapper and call showEmptyState to switch
 * between the list and the empty message.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.R

class EmptyListStateView(context: Context) : FrameLayout(context) {
    private val emptyListRecyclerView: ActivePageRecyclerViewWrapper
    private val emptyStateView: TextView

    init {
        inflate(context, R.layout.empty_list_state_view, this)
        emptyListRecyclerView = findViewById(R.id.empty_list_state_recycler_view)
        emptyStateView = findViewById(R.id.empty_list_state_empty_state_view)
    }

    /**
     * Both visibilities are set on every call, so afterwards exactly one view is visible, and GONE
     * drops the hidden one from layout entirely.
     */
    fun showEmptyState(showEmptyState: Boolean) {
        emptyStateView.visibility = if (showEmptyState) View.VISIBLE else View.GONE
        emptyListRecyclerView.visibility = if (showEmptyState) View.GONE else View.VISIBLE
    }

    val activePageRecyclerViewWrapper: ActivePageRecyclerViewWrapper
        get() = emptyListRecyclerView
}
