package app.carousel

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Opens the personalization of a section: the topic picker sheet where its topics are chosen.
 */
object SectionPersonalizer {
    fun show(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        TopicPickerSheet.show(activity, section, navMethod, navFrom)
    }
}
