package app.carousel

import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events of the topic picker sheet.
 */
object TopicPickerUsage {
    /** The sheet was opened on [section] from [navFrom], with these topics already chosen. */
    fun trackSheetShown(section: Section, navFrom: String, topics: List<TopicInfo>?) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.number_items, topics?.size ?: 0)
                .submit()
    }
}
