/*
 * Shows an alert whose message is filled in with the section title. Its primary button opens the
 * feed link navigator tagged as a favorites_full event, and its secondary button just closes the
 * dialog.
 */
package app.carousel

import app.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.AlertDialogBuilder
import flipboard.toolbox.usage.UsageEvent
import hj.StringFormatter

/**
 * Shows the "favorites full" alert for the given section title.
 */
fun showFavoritesFullAlert(activity: FlipboardActivity, sectionTitle: String) {
    val alertDialogBuilder = AlertDialogBuilder.createFromText(
        activity,
        activity.getString(R.string.favorites_full_alert_title),
        StringFormatter.format(activity.getString(R.string.favorites_full_modal_text), sectionTitle)
    )
    alertDialogBuilder.setPrimaryAction(R.string.favorites_full_modal_manage_button) {
        FeedLinkNavigator(activity, UsageEvent.MethodEventData.favorites_full).navigate()
    }
    alertDialogBuilder.setSecondaryAction(R.string.close)
    alertDialogBuilder.show()
}
