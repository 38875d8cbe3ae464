/*
 * Binds a community section's header: a background image, a title, an author subtitle and a metric
 * bar. The metric bar fills in asynchronously. The section's sidebar groups are fetched on the IO
 * scheduler and filtered there. Only the first filtered group with metrics reaches the bar, on the
 * main thread. Clicks on the bar are wired once, in init, and they only react to the
 * "contributors" metric.
 */
package app.feed.card

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.R.color as ColorRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.carousel.SectionSheets
import app.rx.EmptySubscriber
import app.ui.ActionHandler
import app.util.getColorCompat
import app.util.observeOnMain
import app.util.setTextOrHide
import util.subscribeOnIo
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class CommunityHeaderViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) : BaseViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.feed_header_community, parent, false)), ActivePageRecyclerViewWrapper.Page {
    private val backgroundImage: FLMediaView
    private val titleView: TextView
    private val subtitleView: TextView
    private val metricBar: MetricBar

    init {
        backgroundImage = itemView.findViewById(IdRes.feed_header_community_background_image)
        titleView = itemView.findViewById(IdRes.feed_header_community_title)
        subtitleView = itemView.findViewById(IdRes.feed_header_community_subtitle)
        metricBar = itemView.findViewById(IdRes.feed_header_community_metric_bar)
        // Selected and unselected metrics use the same color, so selecting a metric never changes
        // its text color.
        metricBar.selectedTextColor = itemView.context.getColorCompat(ColorRes.feed_header_community_metric_text)
        metricBar.unselectedTextColor = itemView.context.getColorCompat(ColorRes.feed_header_community_metric_text)
        // Any metric type other than "contributors" does nothing.
        metricBar.setOnMetricClickListener { metricType ->
            // Contributors: the contributors list for a signed-out user, the members sheet otherwise
            if (!FlipboardManager.instance.user.isLoggedIn && "contributors" == metricType) {
                actionHandler.showContributors()
            } else if ("contributors" == metricType) {
                SectionSheets.showMembersSheet(actionHandler.activity, actionHandler.section, actionHandler.referringUsageId)
            }
        }
    }

    override fun bind(packageItem: FeedPackageItem, section: Section) {
        // Clears the image when the section has no URL, so the view does not keep a picture from
        // an earlier bind.
        section.imageUrl?.let {
            ImageLoader.with(itemView.context)
                    .load(it)
                    .into(backgroundImage)
        } ?: backgroundImage.clear()

        titleView.text = section.title
        subtitleView.setTextOrHide(section.authorInfo.authorDescription)
        // The filter runs off the main thread, and only the metric update is moved back to the
        // main thread.
        section.sidebarGroups
                .subscribeOnIo()
                .map(::filterSidebarGroups)
                .observeOnMain()
                .doOnNext(::reloadSidebarMetrics)
                .subscribe(EmptySubscriber())
    }

    private fun reloadSidebarMetrics(sidebarGroups: List<SidebarGroup>) {
        // Uses the first group whose metrics are non-null and non-empty. If there is none, the bar
        // keeps whatever it showed before. The predicate passed to setMetrics returns false for
        // every metric type.
        sidebarGroups
                .firstOrNull{ sidebarGroup -> sidebarGroup.metrics?.isNotEmpty() == true }
                ?.let { matchingSidebarGroup ->
                    metricBar.setMetrics(matchingSidebarGroup.metrics) { false }
                }
    }

        companion object {

        private fun filterSidebarGroups(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
            // A group is kept only if it is a magazine usage type, has at least one render hint of
            // type "sidebar", and has non-null items.
            return sidebarGroups.filter { group ->
                group.isMagazineUsageType && group.renderHints.any { groupHint ->
                    "sidebar" == groupHint.type
                }
                        && group.items != null
            }
        }
    }
}
