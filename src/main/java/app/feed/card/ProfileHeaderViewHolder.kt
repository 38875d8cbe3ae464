/*
 * Binds a profile section's header. The profile view gets the section, and the metric bar shows a
 * placeholder until the sidebar groups arrive. From the first group with metrics, the follower
 * count goes to the header and up to four other metrics go to the bar, with "articles" selected.
 * The subscription is tied to itemView through autoDispose.
 */
package app.feed.card

import android.view.LayoutInflater
import android.view.ViewGroup
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes
import app.rx.EmptySubscriber
import app.ui.ActionHandler
import app.ui.autoDispose
import hj.StringFormatter
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.MetricBar
import flipboard.gui.board.ProfileHeaderView
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.service.Section

class ProfileHeaderViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) : BaseViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.feed_header_profile, parent, false)), ActivePageRecyclerViewWrapper.Page {
    private val profileHeader: ProfileHeaderView
    private val metricBar: MetricBar

    init {
        profileHeader = itemView.findViewById(IdRes.feed_header_profile_header)
        metricBar = itemView.findViewById(IdRes.feed_header_profile_metric_bar)
        // A click on followers in the header is reported as the "follower" metric. Clicks on the
        // bar pass their own type through.
        profileHeader.setOnFollowersClickListener { actionHandler.onMetricClicked("follower") }
        metricBar.setOnMetricClickListener { metricType -> actionHandler.onMetricClicked(metricType) }
    }

    override fun bind(packageItem: FeedPackageItem, section: Section) {
        profileHeader.setSection(section)
        metricBar.showPlaceholder(Metric("placeholder", "", 0, ""))
        section.sidebarGroups.doOnNext(::updateFollowers).autoDispose(itemView).subscribe(EmptySubscriber())
    }

    private fun updateFollowers(sidebarGroups: List<SidebarGroup>) {
        // Takes the first group whose metrics are non-null, even if that list is empty.
        sidebarGroups.firstOrNull { sidebarGroup -> sidebarGroup.metrics != null }?.let { group ->
            val metrics = group.metrics ?: return
            // The follower metric goes to the profile header, the rest to the metric bar
            val barMetrics = metrics.asSequence()
                    .filterNot { metric ->
                        val isFollower = metric.type == "follower"
                        // This runs lazily inside the sequence, so it only sees metrics reached
                        // before four bar metrics have been kept. For example, [follower,
                        // articles, magazines, following, likes, x] sets the follower count and
                        // fills the bar with articles, magazines, following and likes.
                        if (isFollower) {
                            profileHeader.setFollowersCount(StringFormatter.format(itemView.resources.getString(StringRes.profile_followers_count_format), metric.value))
                        }
                        isFollower
                    }
                    .take(4)
                    .toList()
            metricBar.setMetricType("placeholder")
            // The predicate returns true only for "articles".
            metricBar.setMetrics(barMetrics) { tabType -> "articles" == tabType }
            metricBar.setSelectedMetric("articles")
        }
    }
}
