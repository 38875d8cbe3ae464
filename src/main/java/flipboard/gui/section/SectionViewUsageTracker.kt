package flipboard.gui.section

import android.os.SystemClock
import events.EventEmitter
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable

/**
 * One viewing session of a section: its time on screen (paused while hidden), the items shown and
 * how far the user moved through it; enter, display and exit usage events report them.
 */
class SectionViewUsageTracker {
    /** How far the content moved during the session, added up by the section's presenter. */
    var scrollDistance: Int = 0

    var isSessionPaused: Boolean = false
        private set

    private var sessionStart = -1L
    private var activeMillis = 0L
    private val displayedItemIds = LinkedHashSet<String>()

    /** Starts a new session and reports entering the section. */
    fun startSession(section: Section, navFrom: String) {
        sessionStart = SystemClock.elapsedRealtime()
        activeMillis = 0
        isSessionPaused = false
        scrollDistance = 0
        displayedItemIds.clear()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.sectionId())
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }

    /** Stops the clock while the section is hidden for a moment. */
    fun pauseSession() {
        if (sessionStart < 0 || isSessionPaused) return
        activeMillis += SystemClock.elapsedRealtime() - sessionStart
        isSessionPaused = true
    }

    fun resumeSession() {
        if (!isSessionPaused) return
        sessionStart = SystemClock.elapsedRealtime()
        isSessionPaused = false
    }

    /** Ends the session and reports the time spent and the number of items seen. */
    fun endSession(section: Section, navFrom: String) {
        if (sessionStart < 0) return
        if (!isSessionPaused) {
            activeMillis += SystemClock.elapsedRealtime() - sessionStart
        }
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.sectionId())
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.time_spent, activeMillis)
                .set(UsageEvent.CommonEventData.view_count, displayedItemIds.size)
                .submit()
        sessionStart = -1
        isSessionPaused = false
    }

    /** Reports an item the first time it is shown in this session. */
    fun trackItemDisplayed(section: Section, item: FeedItem, displayStyle: String) {
        val id = item.idString ?: return
        if (!displayedItemIds.add(id)) return
        UsageEvent.create(UsageEvent.EventAction.display_item, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.section_id, section.sectionId())
                .set(UsageEvent.CommonEventData.item_id, id)
                .set(UsageEvent.CommonEventData.display_style, displayStyle)
                .submit()
    }

    /** Reports a pagebox (a card of suggestions) shown among the section's items. */
    fun trackPageboxDisplay(section: Section, item: FeedItem, displayStyle: String, type: String, insertIndex: Int?) {
        item.idString?.let { displayedItemIds.add(it) }
        UsageEvent.create(UsageEvent.EventAction.display_item, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.sectionId())
                .set(UsageEvent.CommonEventData.display_style, displayStyle)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.page_num, insertIndex)
                .submit()
    }

    companion object {
        private val usageBus = EventEmitter<SectionViewUsageEvent>()

        /** Every section's movement steps, for the sections' presenters to pick theirs from. */
        @JvmStatic
        fun usageEvents(): Observable<SectionViewUsageEvent> = usageBus.events()

        /** Reports that the content of the section moved by delta items or pages. */
        @JvmStatic
        fun postScroll(sectionId: String, delta: Int) {
            usageBus.emit(SectionViewUsageEvent(sectionId, delta))
        }
    }
}
