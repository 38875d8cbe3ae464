/*
 * Opens a section's members bottom sheet and logs the related usage events, and logs magazine edit
 * taps. Each path builds an event, sets its fields and then submits it.
 */
package app.carousel

import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import usage.UsageFactory
import members.MembersSheet

object SectionSheets {
    @JvmStatic
    fun showMembersSheet(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
        val bottomSheet = flipboardActivity.bottomSheetLayout
        // The sheet peeks at two thirds of the layout height, so a 900 px layout gives a 600 px
        // translation.
        val offset = bottomSheet.getHeight() * 2f / 3f
        bottomSheet.setPeekSheetTranslation(offset)
        bottomSheet.showWithSheetView(MembersSheet(flipboardActivity, section).createView())
        bottomSheet.addOnSheetDismissedListener { flipboardActivity.onBottomSheetDismissed() }
        flipboardActivity.onBottomSheetShown(false, false)
        // A single call submits two events: this section switcher tap and the view_all_members
        // click below.
        submitSectionSwitcherTap(section)
        val data = UsageEvent.create(UsageEvent.EventAction.click,
                UsageEvent.EventCategory.general)
        data.set(UsageEvent.CommonEventData.method, "view_all_members")
        data.set(UsageEvent.CommonEventData.type, section.getSectionType())
        data.set(UsageEvent.CommonEventData.section_id, section.getSectionId())
        data.set(UsageEvent.CommonEventData.nav_from, navFrom)
        data.submit()
    }

    private fun submitSectionSwitcherTap(section: Section) {
        UsageFactory.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, section).submit()
    }

    @JvmStatic
    fun logEditEvent(section: Section, navFrom: String, topics: List<TopicInfo>? = null) {
        val usage: UsageEvent = UsageFactory.create(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.tap_edit, section)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        // A null list leaves target_id unset; topics with remote ids "a" and "b" give "a,b".
        if (topics != null) {
            // Comma-separated remote ids of the edited topics.
            usage.set(UsageEvent.CommonEventData.target_id, topics.joinToString(",") { it.remoteid })
        }
        usage.submit()
    }
}
