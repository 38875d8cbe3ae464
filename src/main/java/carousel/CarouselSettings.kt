package carousel

import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The carousel's item-info setting: when on (the default), ad cards show an info button that
 * tells what the item is and where it comes from. Kept in the settings file the settings screens
 * write.
 */
object CarouselSettings {
    const val KEY_SHOW_ITEM_INFO = "pref_key_show_item_info"

    @JvmStatic
    fun isEnabled(): Boolean = FlipboardManager.instance.appContext
            .getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
            .getBoolean(KEY_SHOW_ITEM_INFO, true)

    /** Shows what the item is: its title, kind, sponsor, source and the section it is shown in. */
    @JvmStatic
    fun showItemInfo(activity: FlipboardActivity, section: Section?, item: FeedItem, anchor: View) {
        if (activity.isFinishing) return
        val lines = listOfNotNull(
                item.type?.let { "Type: $it" },
                item.sponsoredBy?.let { "Sponsored by: $it" },
                item.authorDisplayName?.let { "From: $it" },
                item.sourceURL?.let { "Link: $it" },
                section?.getTitle()?.let { "Shown in: $it" })
        AlertDialog.Builder(activity)
                .setTitle(item.title ?: "About this item")
                .setMessage(lines.joinToString("\n"))
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }
}
