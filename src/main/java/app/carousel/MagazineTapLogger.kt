/*
 * Records a magazine create tap as a usage event and submits it at once. The event carries the
 * section, target, origin and the user's magazine count at call time.
 */
package app.carousel

import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

object MagazineTapLogger {
    /**
     * Null arguments are passed to the event as given.
     */
    fun logCreateTap(sectionId: String?, targetId: String?, navFrom: String?) {
        UsageEvent.create(
                UsageEvent.EventAction.tap_create,
                UsageEvent.EventCategory.magazine).apply {
            set(UsageEvent.CommonEventData.section_id, sectionId)
            set(UsageEvent.CommonEventData.target_id, targetId)
            set(UsageEvent.CommonEventData.number_items, FlipboardManager.getInstance().getUser().getMagazines().size)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
    }
}
