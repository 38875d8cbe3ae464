package app.ui

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ProfileNavigator

/**
 * What the cards of a section's list do when tapped: open items, sections and people, load more
 * of the section, manage muted sources. Opens are tagged with [referringUsageId] unless the card
 * names where it was tapped. [listener], when given, handles the taps on subsections (e.g. to show
 * them in place); otherwise a subsection opens on its own.
 */
class ActionHandler(
        val activity: FlipboardActivity,
        actionHandlerListener: Any? = null,
        val section: Section,
        binding: Any? = null,
        itemDisplayed: Any? = null,
        val recyclerView: RecyclerView,
        navigator: Any? = null,
        val referringUsageId: String,
        private val listener: ((ValidSectionLink) -> Unit)? = null
) {

    /** Loads the section's next page; the list gets its items through the section's events. */
    fun loadMore() {
        section.fetch(true)
    }

    /** Shows the people who contribute to the section. */
    fun showContributors() {
        ProfileNavigator.openContributorList(activity, section.remoteId, referringUsageId)
    }

    /** Opens the list of muted authors and sources. */
    fun onManageMutedSources() {
        activity.startActivity(Intent(activity, MuteActivity::class.java))
    }

    /**
     * A metric of the section's header was tapped: "articles" are the section's own items, so the
     * list goes back to its top; the other metrics (followers, contributors...) are people, shown
     * in the contributors list.
     */
    fun onMetricClicked(metricType: String) {
        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.type, metricType)
                .set(UsageEvent.CommonEventData.nav_from, referringUsageId)
                .submit()
        if (metricType == "articles") {
            recyclerView.smoothScrollToPosition(0)
        } else {
            showContributors()
        }
    }

    fun onClickSubsection(link: ValidSectionLink) {
        if (listener != null) {
            listener.invoke(link)
        } else {
            openSectionLink(link, "subsection")
        }
    }

    fun openItem(item: ValidItem<FeedItem>, view: View, navFrom: String) {
        ProfileNavigator.openItem(activity, item.legacyItem, navFrom, section)
    }

    fun openLink(link: ValidSectionLink, navFrom: String) {
        openSectionLink(link, navFrom)
    }

    fun openSectionLink(link: ValidSectionLink) {
        openSectionLink(link, referringUsageId)
    }

    fun openSectionLink(link: ValidSectionLink, navFrom: String) {
        SectionNavigator.fromSectionLink(link).open(activity, navFrom)
    }
}
