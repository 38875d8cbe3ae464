package usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData

/**
 * Builds the usage events the screens share: events about a section or an item, filled with
 * their ids, and the shown/accepted events of prompts.
 */
object UsageFactory {

    /** An event about a section, carrying the section's id. */
    @JvmStatic
    fun create(category: EventCategory, action: EventAction, section: Section): UsageEvent =
            UsageEvent.create(action, category)
                    .set(CommonEventData.section_id, section.getSectionId())

    /**
     * An event about an item shown in a section (the section may be unknown). A null navFrom or
     * a negative page number leaves that value out.
     */
    @JvmStatic
    fun create(category: EventCategory, action: EventAction, section: Section?, item: FeedItem,
               navFrom: String?, pageNum: Int): UsageEvent {
        val event = UsageEvent.create(action, category)
        section?.let { event.set(CommonEventData.section_id, it.getSectionId()) }
        event.set(CommonEventData.item_id, item.getIdString())
        event.set(CommonEventData.item_type, item.getType())
        event.set(CommonEventData.url, item.getSourceURL())
        event.set(CommonEventData.nav_from, navFrom)
        if (pageNum >= 0) {
            event.set(CommonEventData.page_num, pageNum)
        }
        return event
    }

    @JvmStatic
    fun createSectionEvent(category: EventCategory, action: EventAction, section: Section): UsageEvent =
            create(category, action, section)

    @JvmStatic
    fun createUsageEvent(category: EventCategory, action: EventAction, section: Section): UsageEvent =
            create(category, action, section)

    /** Submits that a prompt of this type was shown, and to whom. */
    @JvmStatic
    fun logPromptShown(type: EventDataType, method: MethodEventData) {
        UsageEvent.create(EventAction.enter, EventCategory.alert)
                .set(CommonEventData.type, type)
                .set(CommonEventData.method, method)
                .submit()
    }

    /** Submits that the user took up a prompt of this type. */
    @JvmStatic
    fun logPromptAccepted(type: EventDataType, method: MethodEventData) {
        UsageEvent.create(EventAction.exit, EventCategory.alert)
                .set(CommonEventData.type, type)
                .set(CommonEventData.method, method)
                .set(CommonEventData.success, 1)
                .submit()
    }
}
