/*
 * Feeds a fixed list of magazine items into a RecyclerView: each row is built by
 * MagazineViewHolder.create with the adapter's section, then bound to the item at its position
 * together with the shared action handler.
 */
package flipboard.gui.section.item

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.Section

import app.ui.ActionHandler

import viewholders.MagazineViewHolder

class StoryboardAdapter(
        private val section: Section,
        private val actionHandler: ActionHandler,
        private val magazineList: List<ValidItem<FeedItem>>
) : RecyclerView.Adapter<MagazineViewHolder>() {

    override fun onBindViewHolder(holder: MagazineViewHolder, position: Int) {
        // Every row gets the same false flag and "pagebox" string, so rows differ only by their
        // item.
        holder.bind(magazineList[position], actionHandler, false, "pagebox")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineViewHolder {
        return MagazineViewHolder.create(section, parent)
    }

    override fun getItemCount(): Int {
        return magazineList.size
    }

}
