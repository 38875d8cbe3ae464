/*
 * Shows an error panel inside the given view with a title, subtitle and action button, picking
 * offline or general wording each time it is shown. The strings come through binder delegates and
 * are written into the two text views only in show, while show and hide switch the panel's
 * visibility.
 */
package app.carousel

import android.view.View
import android.widget.TextView
import flipboard.gui.ViewBinder
import flipboard.service.FlipboardManager
import app.R.id as IdRes
import app.R.string as StringRes

class LoadingFailedViewHolder(private val itemView: View, onActionClick: (View) -> Unit) {
    private val titleLazy = ViewBinder.bindString(itemView, StringRes.loading_failed_title)
    private val subtitleLazy = ViewBinder.bindString(itemView, StringRes.loading_failed_subtitle)
    private val offlineTitleLazy = ViewBinder.bindString(itemView, StringRes.loading_failed_offline_title)
    private val offlineSubtitleLazy = ViewBinder.bindString(itemView, StringRes.loading_failed_offline_subtitle)

    private val title: String by titleLazy
    private val subtitle: String by subtitleLazy
    private val offlineTitle: String by offlineTitleLazy
    private val offlineSubtitle: String by offlineSubtitleLazy

    private val titleView: TextView = itemView.findViewById(IdRes.loading_failed_title)
    private val subtitleView: TextView = itemView.findViewById(IdRes.loading_failed_subtitle)
    private val actionButton: View = itemView.findViewById(IdRes.loading_failed_action_button)

    /**
     * The caller's handler is attached once here and receives the action button as its argument.
     */
    init {
        actionButton.setOnClickListener(onActionClick)
    }

    fun hide() {
        itemView.visibility = View.GONE
    }

    fun show() {
        // Offline state is read on every call, so calling show again after connectivity changes
        // refreshes the wording.
        if (FlipboardManager.getInstance().getNetworkManager().isOffline()) {
            titleView.text = offlineTitle
            subtitleView.text = offlineSubtitle
        } else {
            titleView.text = title
            subtitleView.text = subtitle
        }
        itemView.visibility = View.VISIBLE
    }
}
