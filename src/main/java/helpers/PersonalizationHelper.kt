package helpers

import app.carousel.TopicPickerSheet
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * Personalizing the home feed: picking the topics of the user's cover stories.
 */
object PersonalizationHelper {

    /** Personalizing needs the user's cover stories section. */
    @JvmStatic
    fun isAvailable(): Boolean = FlipboardManager.instance.user.getCoverStories() != null

    /** Opens the topic picker for the cover stories; nothing happens when there are none. */
    @JvmStatic
    fun show(activity: FlipboardActivity, navFrom: String) {
        val coverStories = FlipboardManager.instance.user.getCoverStories() ?: return
        TopicPickerSheet.show(activity, coverStories, UsageEvent.MethodEventData.personalize, navFrom)
    }
}
