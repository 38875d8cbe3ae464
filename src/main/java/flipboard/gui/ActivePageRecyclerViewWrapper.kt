package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical list that keeps track of its active page: of the holders that are a [Page], the one
 * showing the most of itself. When that holder is an [ActivePage], its item view is marked
 * activated (View.isActivated) while it stays the active one.
 */
class ActivePageRecyclerViewWrapper @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** A holder that counts as a page of the list. */
    interface Page

    /** A page that is told, through its item view's activated state, when it is the active one. */
    interface ActivePage : Page

    val recyclerView = RecyclerView(context)
    private var activePage: RecyclerView.ViewHolder? = null
    private val visibleRect = Rect()

    init {
        recyclerView.layoutManager = LinearLayoutManager(context)
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = updateActivePage()
        })
        recyclerView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateActivePage() }
    }

    private fun updateActivePage() {
        var best: RecyclerView.ViewHolder? = null
        var bestVisible = 0
        for (i in 0 until recyclerView.childCount) {
            val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i))
            if (holder is Page && holder.itemView.getLocalVisibleRect(visibleRect)) {
                val visible = visibleRect.height()
                if (visible > bestVisible) {
                    best = holder
                    bestVisible = visible
                }
            }
        }
        val previous = activePage
        if (best !== previous) {
            if (previous is ActivePage) {
                previous.itemView.isActivated = false
            }
            if (best is ActivePage) {
                best.itemView.isActivated = true
            }
            activePage = best
        }
    }
}
