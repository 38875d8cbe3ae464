package app.feed.card

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section

/**
 * A card of a section's list: shows one [FeedPackageItem] of the section.
 */
abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(packageItem: FeedPackageItem, section: Section)
}
