package flipboard.gui.section

import android.view.View
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Shows a notification that arrives while the app is open: a bar at the bottom of the screen with
 * the item's title; a tap on it opens the item's section.
 */
object NotificationPresenter {

    @JvmStatic
    fun showNotificationEvent(activity: FlipboardActivity, section: Section?, item: FeedItem?, origin: String?) {
        if (activity.isFinishing || section == null || item == null) return
        val content = activity.findViewById<View>(android.R.id.content) ?: return
        val text = SectionFormatter.getItemTitle(item) ?: section.title ?: return
        val snackbar = Snackbar.make(content, text, Snackbar.LENGTH_LONG)
        snackbar.view.setOnClickListener {
            snackbar.dismiss()
            SectionNavigator.forSection(section).open(activity, origin ?: "notification")
            UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.user_comm)
                    .set(UsageEvent.CommonEventData.section_id, section.sectionId())
                    .set(UsageEvent.CommonEventData.item_id, item.idString)
                    .set(UsageEvent.CommonEventData.nav_from, origin)
                    .submit()
        }
        snackbar.show()
    }
}
