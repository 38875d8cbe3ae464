package app.ui

import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

/**
 * What the section pages of a screen share: the sections shown, the usage tracker of each and
 * whether hiding a page only pauses its tracking, and where the user came from.
 */
interface SectionModel {
    val sections: MutableList<Section>
    val usageTrackers: MutableMap<Section, SectionViewUsageTracker>
    val pauseOnHide: MutableMap<Section, Boolean>
    val navFrom: String
}
