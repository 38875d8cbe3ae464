package app.carousel

import flipboard.activities.FlipboardActivity
import flipboard.toolbox.usage.UsageEvent

/**
 * Takes the user to where their home feeds (favorites) are managed: the home edit sheet, tagged
 * with how they got there.
 */
class FeedLinkNavigator(
        private val activity: FlipboardActivity,
        private val navMethod: UsageEvent.MethodEventData
) {
    fun navigate() {
        HomeReorderSheet(activity, navMethod).show()
    }
}
