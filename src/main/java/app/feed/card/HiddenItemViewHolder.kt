/*
 * Shows the message for a hidden feed item, together with a button that opens the management of
 * muted sources.
 */
package app.feed.card

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.TextView
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.ui.ActionHandler
import flipboard.service.Section

class HiddenItemViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) : BaseViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.package_hidden_item, parent, false)) {
    private val messageView: TextView = itemView.findViewById(IdRes.package_hidden_item_message)
    private val manageMutedButton: View = itemView.findViewById(IdRes.package_hidden_item_manage_muted_sources)

    init {
        // The listener is set once, when the holder is created, not on each bind.
        manageMutedButton.setOnClickListener { actionHandler.onManageMutedSources() }
    }

    override fun bind(packageItem: FeedPackageItem, section: Section) {
        // Expects a HiddenItem; any other package item fails the cast. Newlines in the resource
        // string become spaces, so the message reads as a single line.
        messageView.text = itemView.context.getString((packageItem as HiddenItem).messageResId).replace("\n", " ")
    }
}
