package flipboard.gui.section

/**
 * How far a section's content moved in one step (in items or pages), for the section's usage
 * session to add up.
 */
class SectionViewUsageEvent(val sectionId: String, val scrollDelta: Int)
