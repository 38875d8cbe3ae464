package app.carousel

import flipboard.activities.FlipboardActivity
import flipboard.io.TopicRegistry
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Edits of the user's home sections made from the home edit sheet, and their usage events.
 */

/**
 * Deletes the user's own section (a board, or the magazine [magazineTarget]) from their account:
 * it is unfollowed and taken off home, and [onUpdated] gets the new favorites and hidden sections.
 */
fun deleteSection(
        section: Section,
        activity: FlipboardActivity,
        magazineTarget: String?,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        onUpdated: (List<Section>, List<Section>) -> Unit
) {
    FlipboardManager.instance.user.unfollowSection(section, true, navFrom, null, null, null)
    TopicRegistry.removeFromFavorites(listOf(section), navFrom)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                logSectionUsage(section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom, 1)
                if (!activity.isFinishing) onUpdated(result.favorites, result.optOuts)
            }, {
                logSectionUsage(section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom, 0)
            })
}

/**
 * Logs an edit of a home section: what was done ([type]), how the user got there, and whether it
 * worked ([success] 1 or 0).
 */
fun logSectionUsage(
        section: Section,
        type: UsageEvent.EventDataType,
        navMethod: UsageEvent.MethodEventData?,
        navFrom: String,
        success: Int
) {
    val event = UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, success)
    if (navMethod != null) {
        event.set(UsageEvent.CommonEventData.method, navMethod)
    }
    event.submit()
}
