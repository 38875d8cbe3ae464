package sheets

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionNavigator
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Opens a section's own page from a sheet or a card, reporting how it was reached.
 */
object SectionOpener {

    @JvmStatic
    fun open(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.getSectionId())
                .set(UsageEvent.CommonEventData.method, method)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        SectionNavigator.forSection(section).open(activity, navFrom)
    }
}
