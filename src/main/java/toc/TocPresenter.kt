/*
 * Builds a screen with an optional header above a grid, where the RecyclerView adapter reads
 * straight from the shared sections list and only reload() fills that list from the user's
 * sections. Construction, each successful sync event, onResume, restoreState and refresh all end
 * in reload(), so the grid is rebuilt from the user's current list rather than patched. Whether a
 * tile is selected is decided at bind time against the carousel model's selected id.
 */
package toc

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.tile.SectionTileView
import app.ui.bindTo
import app.util.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.gui.ContentHolder
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User

/**
 * The table-of-contents tab: the sections the user follows as a grid of tiles, each opening its
 * feed on a tap; the one open on the home tab is marked selected. Kept up to date with the user's
 * syncs. With [showTitle] the grid has the tab's title above it.
 */
class TocPresenter(
        private val activity: FlipboardActivity,
        private val model: HomeCarouselActivity.Model,
        showTitle: Boolean
) : ContentHolder {

    /**
     * Owned here and shared with SectionsAdapter; reload() clears and refills it and then tells
     * the adapter, so the item count and the list stay in step.
     */
    private val sections = mutableListOf<Section>()
    private val adapter = SectionsAdapter()
    private val recyclerView = RecyclerView(activity).apply {
        // Two columns; the spacing decoration gets the same count so its gaps match the grid.
        layoutManager = GridLayoutManager(activity, SPAN_COUNT)
        addItemDecoration(GridSpacingItemDecoration(activity, SPAN_COUNT))
        adapter = this@TocPresenter.adapter
    }

    override val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        if (showTitle) {
            addView(TextView(activity).apply {
                setText(R.string.tab_toc)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                val padding = dp(16)
                // The title has 16dp of padding on the sides and top and half that, 8dp, below.
                setPadding(padding, padding, padding, padding / 2)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Zero height with weight 1 lets the grid take all the space left under the optional
        // title.
        addView(recyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * Runs after view is assigned, since Kotlin initialises members in declaration order, so
     * bindTo(view) gets the finished layout; the reload() at the end fills the grid before any
     * sync arrives.
     */
    init {
        // Each finished sync of the user's sections refreshes the list.
        FlipboardManager.instance.user.syncStateBus.events()
                .filter { it == User.Message.SYNC_SUCCEEDED }
                .observeOnMain()
                .bindTo(view)
                .subscribe { reload() }
        reload()
    }

    /** The tab was selected again: shows the user's sections as they are now. */
    fun onResume() {
        reload()
    }

    /**
     * The saved state and key are ignored; the list is always read fresh from the user.
     */
    override fun restoreState(state: Bundle?, key: String?) {
        reload()
    }

    override fun refresh() {
        reload()
    }

    private fun reload() {
        sections.clear()
        sections.addAll(FlipboardManager.instance.user.getSections())
        // A full rebind, since the new list may differ anywhere.
        adapter.notifyDataSetChanged()
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 16dp gives 44 + 0.5 = 44.5, truncated to 44.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    private inner class SectionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = sections.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val tile = SectionTileView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            // A bare holder is enough because onBindViewHolder reaches the tile through itemView.
            return object : RecyclerView.ViewHolder(tile) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val section = sections[position]
            val tile = holder.itemView as SectionTileView
            tile.section = section
            // The null check keeps a tile from being marked when nothing is selected.
            tile.isSelected = model.selectedSectionId != null && section.getRemoteId() == model.selectedSectionId
            // The listener is replaced on each bind, so a recycled tile opens the section it shows
            // now.
            tile.setOnClickListener {
                SectionNavigator.forSection(section).open(activity, "toc")
            }
        }
    }

    private companion object {
        const val SPAN_COUNT = 2
    }
}
