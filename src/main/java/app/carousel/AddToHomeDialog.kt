/*
 * Shows a confirmation dialog offering to add a followed topic section to the home feed. The
 * section title, run through hashtagHeader, fills both the upper-cased title and the message. Only
 * the positive button does any work: it opens the section through SectionFetcher.
 */
package app.carousel

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.ui.hashtagHeader
import app.ui.setTitleUpperCase
import flipboard.activities.FlipboardActivity
import flipboard.io.TopicRegistry
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.R.string as StringRes

object AddToHomeDialog {
    fun show(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        val builder = MaterialAlertDialogBuilder(activity)
        // A null section title stays null here and is passed as the format argument to both
        // strings unchanged.
        val title = followedTopicSection.title?.hashtagHeader()
        builder.setTitleUpperCase(activity.getString(StringRes.add_to_home_title_format, title))
        builder.setMessage(activity.getString(StringRes.add_to_home_message_format, title))
        // Builds the feed link from the section and navFrom, then opens it with add_to_home and
        // personalize as the usage event data.
        builder.setPositiveButton(StringRes.add_to_home_button) { _,_->
            SectionFetcher.openSection(
                TopicRegistry.feedLink(followedTopicSection, navFrom),
                activity,
                followedTopicSection,
                UsageEvent.EventDataType.add_to_home,
                UsageEvent.MethodEventData.personalize,
                navFrom
            )
        }
        builder.setNegativeButton(StringRes.cancel_button,null)
        builder.show()
    }
}
