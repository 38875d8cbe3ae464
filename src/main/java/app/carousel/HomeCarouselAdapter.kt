/*
 * Runs a ViewPager whose pages are, in order, the user's cover stories, one page per favorite
 * section, and a trailing Creator page. setFavorites rebuilds the pageItems list of NavState
 * entries and calls notifyDataSetChanged. The ViewPager then calls getItemPosition to move, keep
 * or drop existing views, and calls instantiateItem and destroyItem to build and tear down views.
 * Each page view is tagged with its NavState, and a section entry's action field holds its live
 * TopicSectionContainer only while that view exists. The same page list supplies titles and
 * masthead images to the SlidingTitleLayout, which gets scroll progress back from onPageScrolled.
 * Stale-section refreshes are held back until the first non-empty favorites list arrives.
 */
package app.carousel

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.lifecycle.ActivityEvent
import app.R
import app.R.color as ColorRes
import app.R.dimen as DimenRes
import app.R.string as StringRes
import app.settings.NglSetting
import app.quaravan.TopicSectionContainer
import app.ui.CrashLogger
import app.ui.SectionModel
import app.ui.bindTo
import app.util.clamp
import app.util.getBooleanAttr
import app.util.observeOnMainThread
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.lazyDimen
import flipboard.io.TopicRegistry
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.updateSections
import flipboard.util.AppLogger
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import viewhelpers.ActiveStateHelper

internal class HomeCarouselAdapter(
    private val activity: FlipboardActivity,
    private val model: SectionModel,
    private val viewPager: ViewPager,
    private val slidingTitleLayout: SlidingTitleLayout,
    private val onScrollPositionChanged: (Float) -> Unit,
    private var onCreateBoardClickListener: (TopicInfo?) -> Unit,
    private val onFlipOpenStateChanged: (Boolean) -> Unit
) : PagerAdapter(), ViewPager.OnPageChangeListener, SlidingTitleLayout.ElementsListener {

    /**
     * Position equals list index. Index 0 is cover stories, the favorites follow, and the last
     * entry is the Creator page. setFavorites replaces the whole list.
     */
    private var pageItems: List<NavState> = emptyList()

    /**
     * The two insets are summed and passed to every section container that instantiateItem builds.
     */
    private val topInset by activity.lazyDimen(DimenRes.carousel_top_inset)
    private val bottomInset by activity.lazyDimen(DimenRes.carousel_bottom_inset)
    /**
     * Holds the remote ids of the favorite sections only, so title events for the cover-stories
     * section are filtered out below.
     */
    private var sectionIds: List<String> = emptyList()

    init {
        with(slidingTitleLayout) {
            setPager(viewPager)
        }

        // Keeps two pages alive on each side of the current one, so a container can survive
        // several page moves before destroyItem runs.
        viewPager.offscreenPageLimit = 2
        viewPager.addOnPageChangeListener(this)
        // Seeds the list with only the cover and Creator pages, so count is 2 before favorites
        // arrive. Because the list is empty, sectionsLoaded stays false.
        setFavorites(emptyList())
        // Coalesces bursts of title changes for favorite sections into one refresh 200 ms after
        // the last event, applied on the main thread for as long as bindTo keeps the stream tied
        // to the activity.
        sectionTitleBus.events()
            .filter { sectionIds.contains(it.remoteid) }
            .debounce(200, TimeUnit.MILLISECONDS)
            .observeOnMainThread()
            .doOnNext { slidingTitleLayout.setElements(this) }
            .bindTo(activity)
            .subscribe()

        // firstElement makes this run destroyPageViews once, on the first DESTROY event, and then
        // stop.
        activity.lifecycleEvents()
            .filter { it == ActivityEvent.DESTROY }
            .doOnNext { destroyPageViews() }
            .firstElement()
            .subscribe()
    }

    /**
     * This is the Creator page's index, because that page is always appended last.
     */
    val lastIndex
        get() = count - 1

    private var selected = false
    val isSelected: Boolean
        get() = selected

    var currentPosition: Int = 0
        private set

    var creatorPageView: CarouselPageView? = null
        private set

    /**
     * Null on the Creator page and on any section page whose view is not currently instantiated.
     */
    val currentFeedItems: List<FeedItem>?
        get() = getPageContent(currentPosition)?.getFeedItems()

    /**
     * The safe cast and getOrNull give null for the Creator entry, for out-of-range positions, and
     * for sections whose action has been cleared.
     */
    fun getPageContent(position: Int): ScrollToTopHost? {
        return (pageItems.getOrNull(position) as? NavState.SectionState)?.action
    }

    /** The cover-stories page is always the first one. */
    fun getCoverPosition(): Int = 0

    /**
     * Null when the cover page's view is not instantiated, because getPage finds no container.
     */
    fun getCoverPage(): CarouselPage? = getPage(getCoverPosition())

    /**
     * Wraps the live section container at the position. The Creator page and pages that are not
     * instantiated give null.
     */
    fun getPage(position: Int): CarouselPage? {
        val container = getPageContent(position) as? TopicSectionContainer ?: return null
        // The wrapper keeps the container found now. setPageActive passes only the active flag on,
        // and fromUser is not used.
        return object : CarouselPage {
            override fun getContentView(): View? = container.getContentContainer()
            override fun setPageActive(active: Boolean, fromUser: Boolean) {
                ActiveStateHelper.dispatchActive(container.getContentContainer(), active)
            }
        }
    }

    fun isCreatorPosition(position: Int) = position == lastIndex

    /**
     * Calls onDestroy on every container that is still live. The action references are left in
     * place.
     */
    fun destroyPageViews() {
        pageItems.forEach { item ->
            (item as? NavState.SectionState)?.action?.onDestroy()
        }
    }

    private var sectionsLoaded = false
    private var updatePending = false

    /**
     * Before favorites have loaded, any number of requests collapse into a single pending flag
     * that setFavorites acts on later.
     */
    fun requestSectionUpdate() {
        if (sectionsLoaded) {
            postUpdateStaleSections()
        } else {
            updatePending = true
        }
    }

    /**
     * Only the current page's container receives the shown state. The other pages are left
     * untouched.
     */
    fun setSelected(selected: Boolean) {
        this.selected = selected
        // A page that is not instantiated at this moment gets the state later, in instantiateItem,
        // if it is still the current position then.
        getPageContent(currentPosition)?.setShown(selected, false)
    }

    fun setFavorites(sections: List<Section>) {
        with(CarouselLogHolder.logger) {
            if (isEnabled) {
                Log.d(
                    if (this === AppLogger.main) AppLogger.baseTag else AppLogger.baseTag + ": " + name,
                    "[setFavorites] " + sections.map(Section::getTitle)
                )
            }
        }
        // The capacity covers the cover and Creator pages plus one spare slot.
        val newItems = ArrayList<NavState>(sections.size + 3)
        val coverStories = FlipboardManager.instance.user.coverStories
        newItems.add(NavState.SectionState(0, coverStories))

        for (section in sections) {
            // Each entry's index equals its position. With two favorites, cover is 0, the sections
            // are 1 and 2, and Creator is 3.
            val index = newItems.size
            newItems.add(NavState.SectionState(index, section))
        }
        sectionIds = sections.map { it.getRemoteId() }

        val index = newItems.size
        newItems.add(NavState.Creator(index))

        pageItems = newItems
        with(CarouselLogHolder.logger) {
            if (isEnabled) {
                Log.d(
                    if (this === AppLogger.main) AppLogger.baseTag else AppLogger.baseTag + ": " + name,
                    "               -> " + newItems
                )
            }
        }

        // Titles are refreshed first. notifyDataSetChanged then makes the pager call
        // getItemPosition for every live view against the new list.
        slidingTitleLayout.setElements(this)
        notifyDataSetChanged()
        // An empty list never marks the sections as loaded, so the seeding call in init keeps
        // updates deferred. Once set, sectionsLoaded is never cleared.
        if (sections.isNotEmpty()) {
            if (updatePending) {
                updatePending = false
                postUpdateStaleSections()
            }
            sectionsLoaded = true
        }
    }

    /**
     * Saved state for a single position. It is used and cleared by the first instantiateItem call
     * at that position.
     */
    private var pendingRestore: Pair<Int, Bundle>? = null

    fun setPendingRestore(pair: Pair<Int, Bundle>?) {
        this.pendingRestore = pair
    }

    override fun getElementCount(): Int = count

    override fun getMastheadLogo(position: Int): Image? {
        return when (val item = pageItems[position]) {
            is NavState.SectionState -> {
                val meta = item.section.getMeta()
                // A dark theme uses the light logo variant, and any other theme uses the dark one.
                if (activity.getBooleanAttr(R.attr.is_dark_theme, false)) {
                    meta.mastheadLogoLight
                } else {
                    meta.mastheadLogoDark
                }
            }
            else -> null
        }
    }

    override fun getMastheadAvatar(position: Int): Image? {
        return when (val item = pageItems[position]) {
            is NavState.SectionState -> item.section.getMeta().mastHeadAvatarLight
            else -> null
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The object the pager hands back is the page root view itself, because instantiateItem
        // returns the view as the key.
        val view = (obj as View).apply { clearAnimation() }
        container.removeView(view)

        val state = view.tag

        with(CarouselLogHolder.logger) {
            if (isEnabled) {
                Log.d(
                    if (this === AppLogger.main) AppLogger.baseTag else AppLogger.baseTag + ": " + name,
                    "[destroyItem] $state : DESTROYED (was at $position)"
                )
            }
        }

        when (state) {
            is NavState.Creator -> creatorPageView = null
            is NavState.SectionState -> {
                // Destroying the visible page reports the flip as closed and clears the activity's
                // active page before the container goes away.
                if (state.index == currentPosition) {
                    onFlipOpenStateChanged(false)
                    activity.setActivePage(null)
                }

                // The action is nulled after onDestroy so getPageContent and later lookups see no
                // container for this page.
                with(state.action) {
                    this?.onDestroy()
                    state.action = null
                }
            }
        }

        container.run { clearDisappearingChildren() }
    }

    override fun isCreatorPage(position: Int): Boolean = isCreatorPosition(position)

    override fun getTitle(position: Int): CharSequence {
        // The Creator title depends on the edition. The cover page prefers its custom title, and
        // other sections show their uppercase title or an ellipsis.
        return when (val item = pageItems[position]) {
            is NavState.Creator -> FlipboardManager.instance.appContext.getString(
                if (FlipboardManager.instance.isDomesticEdition()) StringRes.your_passion_title else StringRes.your_passion_title_intl
            )
            is NavState.SectionState -> {
                if (item.section.isCoverStories()) {
                    item.section.getCustomTitle()
                        ?: FlipboardManager.instance.appContext.getString(StringRes.today_feed_title)
                } else {
                    (item.section.getTitle()?.toUpperCase() ?: "…")
                }
            }
        }
    }

    override fun getCount(): Int = pageItems.size

    override fun getItemPosition(obj: Any): Int {
        // Every view this adapter creates carries its NavState as its tag, so the cast holds for
        // views made by instantiateItem.
        val item = (obj as View).tag as NavState

        return when (item) {
            is NavState.Creator -> {
                // The Creator page moves when the number of favorites changes. Going from 3 to 4
                // favorites moves it from index 4 to 5, and the stored index is updated to match.
                val oldIndex = item.index
                val newIndex = lastIndex

                if (oldIndex != newIndex) {
                    with(CarouselLogHolder.logger) {
                        if (isEnabled) {
                            Log.d(
                                if (this === AppLogger.main) AppLogger.baseTag else AppLogger.baseTag + ": " + name,
                                "[getItemPosition] $item : $oldIndex -> $newIndex"
                            )
                        }
                    }
                    item.index = newIndex
                    return newIndex
                }

                with(CarouselLogHolder.logger) {
                    if (isEnabled) {
                        Log.d(
                            if (this === AppLogger.main) AppLogger.baseTag else AppLogger.baseTag + ": " + name,
                            "[getItemPosition] $item : UNCHANGED"
                        )
                    }
                }
                return PagerAdapter.POSITION_UNCHANGED
            }
            is NavState.SectionState -> {
                val section = item.section
                // Passes false so no non-fatal is reported here, because a section missing from
                // the new list is an expected removal.
                val newIndex = indexOfSection(section.getRemoteId(), reportAcceptedSectionNotFoundError = false)

                if (newIndex == PagerAdapter.POSITION_NONE) {
                    with(CarouselLogHolder.logger) {
                        if (isEnabled) {
                            Log.d(
                                if (this === AppLogger.main) AppLogger.baseTag else AppLogger.baseTag + ": " + name,
                                "[getItemPosition] $item : REMOVED"
                            )
                        }
                    }
                    return PagerAdapter.POSITION_NONE
                }

                // When the container's snackbar state disagrees with the NGL setting, the view is
                // dropped so the pager builds a new container under the current setting.
                if (item.action?.isSnackbarShown() != NglSetting.isEnabled()) {
                    with(CarouselLogHolder.logger) {
                        if (isEnabled) {
                            Log.d(
                                if (this === AppLogger.main) AppLogger.baseTag else AppLogger.baseTag + ": " + name,
                                "[getItemPosition] $item : REMOVED (disposing page view because NGL setting was modified)"
                            )
                        }
                    }

                    return PagerAdapter.POSITION_NONE
                }

                // setFavorites builds fresh SectionState objects. A kept view is not instantiated
                // again, so its live container and its tag move to the new item, or getPageContent
                // would return null and destroyItem would clear only the old item.
                val newItem = pageItems[newIndex] as NavState.SectionState
                if (newItem !== item) {
                    newItem.action = item.action
                    obj.tag = newItem
                }

                // The index is read from the old item. The new item already carries the correct
                // index from setFavorites.
                val oldIndex = item.index

                if (oldIndex != newIndex) {
                    with(CarouselLogHolder.logger) {
                        if (isEnabled) {
                            Log.d(
                                if (this === AppLogger.main) AppLogger.baseTag else AppLogger.baseTag + ": " + name,
                                "[getItemPosition] $item : $oldIndex -> $newIndex"
                            )
                        }
                    }
                    item.index = newIndex
                    return newIndex
                }

                with(CarouselLogHolder.logger) {
                    if (isEnabled) {
                        Log.d(
                            if (this === AppLogger.main) AppLogger.baseTag else AppLogger.baseTag + ": " + name,
                            "[getItemPosition] $item : UNCHANGED"
                        )
                    }
                }
                return PagerAdapter.POSITION_UNCHANGED
            }
        }
    }

    override fun isDomesticCreatorPage(position: Int): Boolean {
        return FlipboardManager.instance.isDomesticEdition() && isCreatorPosition(position)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = pageItems[position]

        val pageRoot: View
        when (item) {
            is NavState.Creator -> {
                // The Creator content is wrapped in a FrameLayout so the tagged root can be told
                // apart from the page's own views.
                val page = CarouselPageView(activity, onCreateBoardClickListener)

                pageRoot = FrameLayout(container.context).apply {
                    tag = item
                    addView(page.getContentView())
                }

                container.addView(pageRoot)
                creatorPageView = page
            }
            is NavState.SectionState -> {
                // Saved state is used only when it was stored for this exact position. It is then
                // cleared so no other page reuses it.
                val restoreState = pendingRestore?.let { (pendingIndex, state) ->
                    if (pendingIndex == position) state else null
                }

                if (restoreState != null) {
                    setPendingRestore(null)
                }

                val sectionContainer = TopicSectionContainer(activity, model, item.section,
                        "home_carousel", null, null, null, false, true,
                        topInset + bottomInset, false, onFlipOpenStateChanged)
                // The container is created from the restored state (or none) before it becomes the
                // item's action and its view is attached.
                sectionContainer.onCreate(restoreState)
                item.action = sectionContainer
                pageRoot = sectionContainer.getContentContainer().apply {
                    tag = item
                }

                container.addView(pageRoot)
                // Only the current page takes the selected state, matching setSelected. Other
                // pages keep the container's default.
                if (position == currentPosition) {
                    sectionContainer.setShown(isSelected, false)
                }
            }
        }

        with(CarouselLogHolder.logger) {
            if (isEnabled) {
                Log.d(
                    if (this === AppLogger.main) AppLogger.baseTag else AppLogger.baseTag + ": " + name,
                    "[instantiateItem] $item : NEW (added at $position)"
                )
            }
        }
        return pageRoot
    }

    /**
     * Works because instantiateItem returns the page root view itself as the key object.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // slide stays 0 until scrolling passes the second-to-last page, then runs from 0 to 1
        // toward Creator. With 5 pages, lastIndex is 4 and the limit is 3, so position 3 at offset
        // 0.25 gives 0.25.
        val slide = (position + positionOffset).let {
            val limit = lastIndex - 1f
            if (it > limit) it - limit else 0f
        }

        slidingTitleLayout.onPagerScrolled(
                slide,
                creatorPageView?.getTitleAlpha() ?: 1f,
                creatorPageView?.getSourceImageAlpha() ?: 0f
        )

        onScrollPositionChanged(slide)
        // This is the same value as slide, clamped to 0 to 1. In the 5-page example, 3 + 0.25 + 1
        // − 4 = 0.25.
        creatorPageView?.setScrollProgress(clamp(position + positionOffset + 1f - lastIndex, 0f, 1f))
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageSelected(position: Int) {
        // Only the position is recorded here. No shown state is sent to the old or new page.
        currentPosition = position
    }

    fun getPageTrackingName(position: Int): String {
        return when (pageItems[position]) {
            is NavState.Creator -> "home_carousel_board_creation"
            is NavState.SectionState -> "home_carousel_section"
        }
    }

    /**
     * A linear scan that also checks the cover page at index 0. When nothing matches it gives
     * POSITION_NONE, and by default it logs a non-fatal with the adapter's pages and the
     * registry's pages.
     */
    fun indexOfSection(sectionId: String, reportAcceptedSectionNotFoundError: Boolean = true): Int {
        var index = 0
        for (item in pageItems) {
            if (item is NavState.SectionState && item.section.matchesId(sectionId)) {
                return index
            }
            index++
        }
        if (reportAcceptedSectionNotFoundError) {
            CrashLogger.logNonFatal(
                    RuntimeException("Section not found in Home Carousel"),
                    "Looking for section: $sectionId,\nCurrent pages in adapter: $pageItems," +
                            "\nCurrent pages in model: ${TopicRegistry.currentPages()}"
            )

        }
        return PagerAdapter.POSITION_NONE
    }

    fun getSectionAt(position: Int): Section? {
        // Indexing with [] throws on an out-of-range position instead of returning null.
        val item = pageItems[position]
        if (item is NavState.SectionState) {
            return item.section
        }
        return null
    }

    private fun postUpdateStaleSections() {
        // Looks only at live containers that are ready to resume. Sections last updated more than
        // 900000 ms (15 minutes) ago are refreshed together in one call posted to the pager's
        // message queue, and nothing is posted when none qualify.
        pageItems.asSequence()
            .mapNotNull { (it as? NavState.SectionState)?.action }
            .filter { it.isReadyToResume() }
            .mapNotNull { it.getSection() }
            // Sections not updated in the last 15 minutes
            .filter { System.currentTimeMillis() - it.getLastUpdated() > 900000L }
            .toList()
            .let { if (it.isNotEmpty()) viewPager.post { updateSections(it, true, false) } }
    }
}
