package app.carousel

import flipboard.model.TocSection
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events about boards.
 */
object BoardAnalytics {
    /** A board was created (success 1) from [navFrom]: its id, title and number of topics. */
    fun trackBoardCreated(type: String, success: Int, navFrom: String, board: TocSection) {
        UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.success, success)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.section_id, board.remoteid)
                .set(UsageEvent.CommonEventData.magazine_name, board.title)
                .set(UsageEvent.CommonEventData.number_items, board.subsections?.size ?: 0)
                .submit()
    }
}
