/*
 * Hosts one topic section's feed in an inflated layout with a subsections bar and a loading
 * spinner, and swaps in either a scrolling list or a flip view as the shown content. onCreate asks
 * SectionSync to update the top-level section; results arrive through a BehaviorSubject and are
 * handled on the main thread. Each result picks either the default section or the first link of a
 * "tabs" sidebar group, and showSection builds that content. showSection destroys the previous
 * content, wires scroll, flip-progress, page-selection, pull-to-refresh and error handling to the
 * new content, and records it as currentContent. The ScrollToTopHost overrides forward to
 * currentContent, and setShown also stores its loading flag for content built later.
 */
package app.quaravan

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.carousel.ScrollToTopHost
import app.util.getColorCompat
import app.extensions.mainThread
import app.features.FeatureFlags
import app.feed.card.ListSectionView
import app.rx.EmptySubscriber
import app.ui.CrashLogger
import app.ui.SectionModel
import app.ui.bindTo
import com.google.android.material.snackbar.Snackbar
import usage.UsageFactory
import flipboard.activities.FlipboardActivity
import flipboard.gui.PullToRefreshView
import flipboard.gui.section.FlipSectionView
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionSync
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.MagazineUtil
import io.reactivex.subjects.BehaviorSubject

class TopicSectionContainer(
    private val activity: FlipboardActivity,
    private val model: SectionModel,
    private val section: Section,
    private val navFrom: String,
    private val fromSection: Section? = null,
    private val feedItem: FeedItem? = null,
    private val usageFilter: UsageEvent.Filter? = null,
    private val showHeaderView: Boolean,
    private val subsectionBarEnabled: Boolean,
    private val refreshOffset: Int,
    private val showFirstPage: Boolean,
    private val selectionCallback: ((Boolean) -> Unit)? = null
) : ScrollToTopHost {

    /**
     * Content now placed in contentContainer. It is null until the first showSection call, and
     * while it is null the forwarding overrides do nothing or return null, except isReadyToResume,
     * which returns true.
     */
    private var currentContent: ScrollToTopHost? = null
    /**
     * showSection compares the requested section against this, so asking for the section already
     * shown does not rebuild its content.
     */
    private var currentSection: Section? = null
    /**
     * Last loading flag given to setShown, handed to each content as it is created.
     */
    private var isRefreshing = false

    // Moves the subsections bar along with the list scroll, keeping it between fully hidden and fully shown
    private val flipScrollListener = object : RecyclerView.OnScrollListener() {
        // A positive dy lowers flipProgress. With a bar height of 120 and flipProgress 0, dy 50
        // gives -50, then dy 100 gives -150, which is clamped to -120 (bar fully hidden). A later
        // dy of -30 gives -90.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            flipProgress = (flipProgress - dy).coerceIn(
                -subsectionsBar.height.toFloat(),
                0f
            )
            subsectionsBar.translationY = flipProgress
        }
    }

    /**
     * Current translationY of the bar, from minus its height (hidden) to 0 (shown). It is reset to
     * 0 when list mode switches to one of this container's own subsections.
     */
    private var flipProgress = 0.0f

    /**
     * A single instance is passed to every content view and to the subsections bar. This class
     * only passes it along and never reads it.
     */
    class StateHolder {
        var parcelable: Parcelable? = null
    }

    @SuppressLint("InflateParams")
    private val contentView = (LayoutInflater.from(activity)
            .inflate(R.layout.topic_space_section, null) as ViewGroup)

    private val contentContainer = contentView.findViewById<ViewGroup>(R.id.topic_space_section_container)
    private val subsectionsBar = contentView.findViewById<TopicSpaceSubsectionsBar>(R.id.topic_space_subsections_bar)
    init {
        // The underline is shown only when the subsections bar feature is off.
        subsectionsBar.setShowUnderline(!subsectionBarEnabled)
    }
    private val loadingView = contentView.findViewById<ProgressBar>(R.id.topic_space_loading)
    /**
     * Init blocks and property initializers run in declaration order, so this block can use
     * subsectionsBar and loadingView, which are declared above it.
     */
    init {
        if (subsectionBarEnabled) {
            val params = subsectionsBar.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = activity.resources.getDimensionPixelSize(R.dimen.topic_space_subsections_bar_top_margin)
            subsectionsBar.layoutParams = params
        }
        loadingView.indeterminateDrawable.setColorFilter(
            activity.getColorCompat(R.color.progress_indicator),
            PorterDuff.Mode.SRC_IN
        )
        // The header view starts visible only when the bar is enabled and the section has a
        // header.
        subsectionsBar.setHeaderViewVisible(subsectionBarEnabled && section.hasHeader())
    }
    /**
     * Read once at construction and returned by isSnackbarShown. showSection reads the flag again
     * each time it builds content.
     */
    private val quaraVanEnabled = FeatureFlags.isQuaraVanEnabled()

    /**
     * Registered as the page-selected listener of each flip view. A return to the first page not
     * made by the user reports false. Any later page makes the activity track this flip view, and
     * the first page clears it.
     */
    private fun onPageSelected(page: Int, fromUser: Boolean) {
        if (!fromUser && page == 0) {
            selectionCallback?.invoke(false)
        }

        if (page > 0) {
            activity.setCurrentFlipView((currentContent as? FlipSectionView)?.flipView)
        } else {
            activity.setCurrentFlipView(null)
        }
    }

    /**
     * One holder for this container's lifetime, shared by every content it builds.
     */
    private val savedState = StateHolder()

    /**
     * useOwnSection passes this.section as the parent section and allows the bar reset in list
     * mode. isSubtab switches navFrom to "subtab". quaraVanMode picks ListSectionView or
     * FlipSectionView. bundle reaches only the flip view's onCreate.
     */
    private fun showSection(
        section: Section,
        useOwnSection: Boolean,
        isSubtab: Boolean,
        quaraVanMode: Boolean,
        bundle: Bundle?,
        sectionLinks: List<ValidSectionLink>?
    ) {
        // A new section rebuilds everything. The same section only resets the position, and only
        // when the current content is not ready to resume.
        if (currentSection != section) {
            currentSection = section
            contentContainer.removeAllViews()

            // The old content's shown state is cleared and it is destroyed before its
            // replacement is built.
            currentContent?.setShown(false, false)
            currentContent?.onDestroy()

            val activity = this.activity
            // Captured once per build. Subsection taps inside this content use the flag as it was
            // then, ORed with the tapped section's own isQuaraVan.
            val quaraVanEnabledNow = FeatureFlags.isQuaraVanEnabled()

            val subtabNavFrom = "subtab"

            val (view, content) = if (quaraVanMode) {
                // resets progress in case you switch sections
                if (useOwnSection && (subsectionsBar.isSubsectionBarVisible() || subsectionsBar.isHeaderViewVisible())) {
                    (currentContent as? ListSectionView)?.removeScrollListener(flipScrollListener)
                    // Only a previous list view has flipScrollListener removed. The bar then
                    // slides back to fully shown over 200 ms.
                    flipProgress = 0f
                    subsectionsBar.animate().translationY(0f).setDuration(200).start()
                }

                // Receives the bar's current height. Taps on subsection links recurse into
                // showSection with useOwnSection and isSubtab both true, keeping the same
                // sectionLinks.
                val content = ListSectionView(
                    activity,
                    model,
                    section,
                    if (!isSubtab) navFrom else subtabNavFrom,
                    showHeaderView,
                    subsectionBarEnabled,
                    subsectionsBar.height,
                    { link ->
                        val topicSection = FlipboardManager.instance.user.getSectionByLink(link)
                        showSection(topicSection, true, true,
                            quaraVanEnabledNow || topicSection.isQuaraVan(),
                            null,
                            sectionLinks
                        )
                    },
                    parentSection = if (useOwnSection) this.section else null,
                    sectionLinks = sectionLinks,
                    savedState = savedState,
                    fromSection = fromSection,
                    feedItem = feedItem,
                    usageFilter = usageFilter
                ).apply {
                    onCreate(null)
                    // The scroll listener is attached only if the bar or header is visible at
                    // build time, so otherwise the bar never moves with scrolling.
                    if (subsectionsBar.isSubsectionBarVisible() || subsectionsBar.isHeaderViewVisible()) {
                        addScrollListener(flipScrollListener)
                    }
                }

                // In list mode the content's own view goes straight into the container, without a
                // pull-to-refresh wrapper.
                content.contentView to content
            } else {
                // Detach this container's listeners from the previous flip view
                (currentContent as? FlipSectionView)?.flipView?.let { flipView ->
                    flipView.removeFlipProgressListener(this::onFlipProgressChanged)
                    flipView.removePageSelectedListener(this::onPageSelected)
                }

                // isPublicMagazine is true only when the bar is disabled and the user is not
                // read-only. allowFeed needs the feed enabled and a section that is not
                // local-only.
                val content = FlipSectionView(
                    if (!isSubtab) navFrom else subtabNavFrom,
                    (if (useOwnSection) this.section else null),
                    fromSection,
                    this.feedItem,
                    usageFilter,
                    true
                    ,
                    section,
                    sectionLinks,
                    savedState,
                    { selectedSubsection ->
                        val targetSection = FlipboardManager.instance.user.getSectionByLink(selectedSubsection)
                        showSection(targetSection, true, true,
                            quaraVanEnabledNow || targetSection.isQuaraVan(),
                            null,
                            sectionLinks
                        )
                    },
                    isPublicMagazine = (!subsectionBarEnabled && !FlipboardManager.instance.user.isReadOnly()),
                    allowFeed = (FlipboardManager.instance.isFeedEnabled() && !section.isLocalOnly()),
                    enableHeaderView = showHeaderView,
                    hasSubsections = useOwnSection || subsectionBarEnabled,
                    hasCharacterCarousel = subsectionBarEnabled,
                    useSidebarEnabled = false,
                    snackbarCallback = { this.activity }
                ).apply {
                    // These container methods are removed from this flip view when a later
                    // flip-mode build replaces it.
                    flipView.addFlipProgressListener(this@TopicSectionContainer::onFlipProgressChanged)
                    flipView.addPageSelectedListener(this@TopicSectionContainer::onPageSelected)
                    flipView.setBlockParentTouchesAfterFirstPage(true)
                    onCreate(bundle)
                    // With showFirstPage, the activity tracks this flip view at once instead of
                    // waiting for onPageSelected to report a page past the first.
                    if (showFirstPage) {
                        this@TopicSectionContainer.activity.setCurrentFlipView(flipView)
                    }
                }

                // The spinner's travel runs from refreshOffset to refreshOffset plus the
                // pull_to_refresh_distance dimension.
                val pullToRefreshView = PullToRefreshView(activity).apply {
                    setProgressViewOffset(
                        false, refreshOffset,
                        refreshOffset + activity.resources.getDimensionPixelOffset(R.dimen.pull_to_refresh_distance)
                    )
                    setColorSchemeResources(R.color.progress_indicator)
                    setOnRefreshListener {
                        reloadSection(section, this)
                    }
                    addView(content.flipView)
                }

                // Start turns the spinner on and Finish or Error turns it off, on the main thread.
                // Load-more events are filtered out, so paging further does not show the pull
                // spinner.
                section.itemEventBus
                    .events()
                    .bindTo(pullToRefreshView)
                    .filter { !it.isLoadMore }
                    .mainThread()
                    .doOnNext { updateRefreshing(pullToRefreshView, it) }
                    .subscribe(EmptySubscriber())

               pullToRefreshView to content
            }

            // In both modes, error events from the shown section display a snackbar and log their
            // throwable.
            section.itemEventBus
                .events()
                .bindTo(view)
                .filter { it is Section.SectionItemEvent.Error }
                .map { it as Section.SectionItemEvent.Error }
                .doOnNext { showFeedError(view, this, it) }
                .subscribe(EmptySubscriber())

            contentContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The new content takes the shown state last passed to setShown, even if it was
            // set before this content existed.
            content.setShown(isRefreshing, false)
            // currentContent is replaced only after the new content has been added and given its
            // shown state.
            currentContent = content
        } else if (!isReadyToResume()) {
            resetPosition()
        }
    }

    /**
     * Submits a section reload usage event with target pull_down before the feed sync is
     * requested.
     */
    private fun reloadSection(section: Section, pullToRefresh: PullToRefreshView): Unit {
        val event = UsageFactory.createUsageEvent(
            UsageEvent.EventCategory.section,
            UsageEvent.EventAction.reload,
            section
        )
        event.set(
            UsageEvent.CommonEventData.target_id,
            UsageEvent.TargetId.pull_down
        )
        event.submit()

        // When updateFeed returns false, the spinner is cleared here instead of waiting for a
        // Finish or Error event.
        if (!SectionSync.updateFeed(section, false, section.isQuaraVan())) {
            pullToRefresh.isRefreshing = false
        }
    }

    /**
     * Event types other than Start, Finish and Error leave the spinner unchanged.
     */
    private fun updateRefreshing(pullToRefresh: PullToRefreshView, event: Section.SectionItemEvent) {
        when {
            event is Section.SectionItemEvent.Start -> pullToRefresh.isRefreshing = true
            event is Section.SectionItemEvent.Finish || event is Section.SectionItemEvent.Error -> pullToRefresh.isRefreshing = false
        }
    }

    /**
     * The snackbar is anchored to the given content view. The throwable is logged as non-fatal
     * only when it is non-null.
     */
    private fun showFeedError(view: View, container: TopicSectionContainer, error: Section.SectionItemEvent.Error) {
        MagazineUtil.showSnackbar(
            view, container.activity, R.string.feed_loading_failed, Snackbar.LENGTH_SHORT
        )
        error.throwable?.let { CrashLogger.logNonFatal(it, "Error occurred during feed processing") }
    }

    /**
     * Fallback view: the bar is hidden, and the header shows only for a QuaraVan section that has
     * one. useOwnSection is false, so no parent section is passed and list mode skips the bar
     * reset.
     */
    private fun loadDefaultSection(bundle: Bundle?) {
        subsectionsBar.setSubsectionBarVisible(false)
        subsectionsBar.setHeaderViewVisible(section.hasHeader() && section.isQuaraVan())

        showSection(
            section, useOwnSection = false, isSubtab = false,
            quaraVanMode = section.isQuaraVan(),
            bundle = bundle,
            sectionLinks = null
        )
    }

    fun getContentContainer() = contentView

    /**
     * Called from doFinally, so the spinner is hidden and detached from the root view when the
     * feed stream ends, not after each update.
     */
    private fun hideLoading() {
        loadingView.visibility = View.GONE
        getContentContainer().removeView(loadingView)
    }

    /**
     * Going from page 0 to 1 at progress 0.4 reports true, while 0.0005 snaps to 0 and reports
     * false. Going to page 0 at 0.9995 snaps to 1 and reports false. Flips between later pages
     * report nothing.
     */
    private fun onFlipProgressChanged(progress: Float, fromPage: Int, toPage: Int) {
        // Snap values close to the ends so a finished flip reads as exactly 0 or 1
        val p = when {
            progress < 0.001 -> 0f
            progress > 0.999 -> 1f
            else -> progress
        }
        if (toPage == 0) {
            selectionCallback?.invoke(p != 1f)
        } else if (fromPage == 0) {
            selectionCallback?.invoke(p != 0f)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        // A serialized BehaviorSubject accepts results from any thread and replays the latest to
        // the subscriber set up below.
        val feedSectionUpdates = BehaviorSubject.create<List<Section>>().toSerialized()

        feedSectionUpdates.bindTo(activity)
            .mainThread()
            .doOnNext { onUpdateFeedSections(bundle, it) }
            .doFinally { hideLoading() }
            .subscribe(EmptySubscriber())

        // When updateFeeds returns false, the default section is shown at once with the same
        // bundle.
        if (!SectionSync.updateFeeds(
                listOf(section), false,
                section.isQuaraVan(), 0,
                resultSubject = feedSectionUpdates,
                activity = activity
            )) {
            loadDefaultSection(bundle)
        }
    }

    /**
     * Takes the first result section and finds its first sidebar group with a render hint of type
     * "tabs". The group's items become valid links, dropping those that fail conversion; for
     * example, three items with one invalid give two links, and the first is opened.
     */
    private fun onUpdateFeedSections(bundle: Bundle?, sections: List<Section>) {
        val feedSection = sections.getOrNull(0)

        val links = feedSection?.getSidebarGroupList()?.firstOrNull { it.renderHints.any { hint -> hint.type == "tabs" } }?.items
            ?.mapNotNull { it.toValidSectionLink() }

        // Covers an empty result list, a missing "tabs" group, and items that all fail conversion.
        if (links.isNullOrEmpty()) {
            loadDefaultSection(bundle)
            return
        }

        val sectionLink = links[0]

        // Branches on isSnackbarShown, which returns the feature flag read at construction.
        if (isSnackbarShown()) {
            if (subsectionBarEnabled) {
                // Taps in the bar open the tapped link in list mode without passing the links
                // list.
                subsectionsBar.setSubsections(links, sectionLink.remoteId, savedState) { link ->
                    val topicSection = FlipboardManager.instance.user.getSectionByLink(link)
                    showSection(topicSection, true, true, true, null, null)
                }

                fun showSubsectionSection() {
                    val firstTabSection = FlipboardManager.instance.user.getSectionByLink(sectionLink)
                    showSection(firstTabSection, true, false, true, null, null)
                }

                // showSection hands subsectionsBar.height to the list view, so the first tab waits
                // until the bar has been laid out.
                if (ViewCompat.isLaidOut(subsectionsBar) && !subsectionsBar.isLayoutRequested) {
                    showSubsectionSection()
                } else {
                    subsectionsBar.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View, left: Int, top: Int,
                            right: Int, bottom: Int,
                            oldLeft: Int, oldTop: Int,
                            oldRight: Int, oldBottom: Int
                        ) {
                            // The listener removes itself, so the first tab is shown only once.
                            v.removeOnLayoutChangeListener(this)
                            showSubsectionSection()
                        }
                    })
                }
            } else {
                // With the bar disabled, it stays hidden and the links go to the list content
                // instead.
                subsectionsBar.setSubsectionBarVisible(false)
                val firstTabSection = FlipboardManager.instance.user.getSectionByLink(sectionLink)
                showSection(firstTabSection, true, false, true, null, links)
            }
        } else {
            // With the flag off, the first tab opens in flip mode with the bar and header hidden,
            // and the links are passed to it.
            subsectionsBar.setSubsectionBarVisible(false)
            subsectionsBar.setHeaderViewVisible(false)
            val firstTabSection = FlipboardManager.instance.user.getSectionByLink(sectionLink)
            showSection(firstTabSection, true, false, false, null, links)
        }
    }

    override fun getSavedState() = currentContent?.getSavedState()

    /**
     * With no content yet, this reports ready, so showSection's same-section path does not reset.
     */
    override fun isReadyToResume() = currentContent?.isReadyToResume() ?: true

    /**
     * Returns the QuaraVan flag read at construction, which onUpdateFeedSections uses to choose
     * list or flip mode.
     */
    override fun isSnackbarShown() = quaraVanEnabled

    override fun getSection() = currentSection

    override fun scrollToPosition(position: Int) {
        currentContent?.scrollToPosition(position)
    }

    override fun getFeedItems() = currentContent?.getFeedItems()

    override fun resetPosition() {
        currentContent?.resetPosition()
    }

    /**
     * Applied to the current content now and, through isRefreshing, to any content built later.
     */
    override fun setShown(loading: Boolean, animate: Boolean) {
        // Stored so that content created later starts in the same shown state.
        isRefreshing = loading
        currentContent?.setShown(loading, animate)
    }

    override fun dismissPending() {
        currentContent?.dismissPending()
    }

    /**
     * Only the current content is destroyed; earlier contents were destroyed when showSection
     * replaced them.
     */
    override fun onDestroy() {
        currentContent?.onDestroy()
    }
}
