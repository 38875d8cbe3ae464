/*
 * Binds a topic header: a subsection bar, optional header visibility, a hashtag-style title and a
 * follower count. The count is formatted from a dynamic metric stream and set on the main thread.
 * That subscription is disposed with itemView.
 */
package app.feed.card

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.rx.EmptySubscriber
import app.rx.ResultWrapper
import app.quaravan.TopicSectionContainer
import app.ui.ActionHandler
import app.ui.autoDispose
import app.ui.hashtagHeader
import app.util.observeOnMain
import app.util.setTextOrHide
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.SectionFormatter
import flipboard.model.Metric
import flipboard.service.Section
import flipboard.space.TopicSpaceSubsectionsBar

class TopicHeaderViewHolder(parent: ViewGroup,
                            private val subsectionListener: TopicSectionContainer.StateHolder?,
                            private val actionHandler: ActionHandler) : BaseViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.feed_header_topic, parent, false)), ActivePageRecyclerViewWrapper.Page  {
    private val titleView: TextView = itemView.findViewById(IdRes.feed_header_topic_title)
    private val followersView: TextView = itemView.findViewById(IdRes.feed_header_topic_followers_count)
    private val subsectionsBar: TopicSpaceSubsectionsBar = itemView.findViewById(IdRes.feed_header_topic_subsections_bar)

    override fun bind(packageItem: FeedPackageItem, section: Section) {
        // Expects a TopicHeaderItem; any other package item fails the cast.
        val topicHeaderItem = packageItem as TopicHeaderItem

        // The subsection bar is shown only when the item has at least one subsection. Subsection
        // clicks go to the action handler.
        if (topicHeaderItem.items.isNullOrEmpty()) {
            subsectionsBar.setSubsectionBarVisible(false)
        } else {
            subsectionsBar.setSubsectionBarVisible(true)
            subsectionsBar.setSubsections(topicHeaderItem.items, section.sectionId, subsectionListener) {
                actionHandler.onClickSubsection(it)
            }
        }

        subsectionsBar.setHeaderViewVisible(topicHeaderItem.showHeader)

        // The item's own section takes precedence; the bound section is used only when the item
        // has none.
        val displaySection = topicHeaderItem.section ?: section
        titleView.text = displaySection.title?.hashtagHeader()

        // Formatting runs on the emitting thread; only setting the text moves to the main thread.
        displaySection.getDynamicMetrics("follower")
                .map(::formatFollowersText)
                .observeOnMain()
                .doOnNext(::setFollowersText)
                .autoDispose(itemView)
                .subscribe(EmptySubscriber())
    }

    private fun formatFollowersText(metricResult: ResultWrapper<Metric?>): String {
        // A missing follower metric becomes an empty string, which is then passed to
        // setTextOrHide.
        return metricResult.value?.let { followerMetric ->
            SectionFormatter.formatFollowers(itemView.context, followerMetric)
        } ?: ""
    }

    private fun setFollowersText(followerText: String) {
        followersView.setTextOrHide(followerText)
    }
}
