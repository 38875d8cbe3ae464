package ui

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionNavigator
import flipboard.model.ValidSectionLink
import flipboard.toolbox.usage.UsageEvent

/**
 * Follow for Briefing users: their follows go through the section's own page, which offers the
 * follow under the named paywall treatment. Nothing is bought or granted here.
 */
object BriefingFollowLauncher {

    /**
     * Reports the follow attempt (its treatment, and whether it came from a paywall prompt) and
     * opens the section's page.
     */
    @JvmStatic
    fun launch(activity: FlipboardActivity, sectionLink: ValidSectionLink, fromPaywall: Boolean, navFrom: String,
               followPayWallTreatment: String) {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, sectionLink.remoteId)
                .set(UsageEvent.CommonEventData.type, followPayWallTreatment)
                .set(UsageEvent.CommonEventData.method, if (fromPaywall) "paywall" else "follow")
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        SectionNavigator.fromSectionLink(sectionLink).open(activity, navFrom)
    }
}
