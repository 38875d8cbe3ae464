package flipboard.gui.section

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.carousel.ScrollToTopHost
import app.quaravan.TopicSectionContainer
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.item.ItemView
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionSync
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AppLogger
import flipboard.util.ProfileNavigator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import listeners.ViewVisibilityListener

/**
 * A section's items on pages to flip through (flipView): an optional header page with the title
 * and subsections, then the items, one per page (or as many as a forced template puts on a page).
 * Pages follow the section's items as they load, the next ones asked for as the flips near the
 * end; setShown(true/false) marks the content as shown or hidden, which starts and ends its
 * usage session.
 */
class FlipSectionView(
    private var navFrom: String,
    private val parentSection: Section?,
    fromSection: Section?,
    feedItem: FeedItem?,
    usageFilter: UsageEvent.Filter?,
    private val restoreState: Boolean,
    private val flipSection: Section,
    private val sectionLinks: List<ValidSectionLink>?,
    private val stateHolder: TopicSectionContainer.StateHolder,
    private val onSubsection: (ValidSectionLink) -> Unit,
    isPublicMagazine: Boolean = false,
    private val allowFeed: Boolean = true,
    private val enableHeaderView: Boolean = true,
    private val hasSubsections: Boolean = false,
    hasCharacterCarousel: Boolean = false,
    useSidebarEnabled: Boolean = false,
    private val snackbarCallback: () -> FlipboardActivity
) : ScrollToTopHost {

    private val activity: FlipboardActivity = snackbarCallback()
    val flipView = FlipView(activity)

    private val usageTracker = SectionViewUsageTracker()
    private var items: List<FeedItem> = emptyList()
    private var pages: List<List<FeedItem>> = emptyList()
    private val headerPages: Int
        get() = if (enableHeaderView) 1 else 0
    private var itemEvents: Disposable? = null
    private var shown = false
    private var resumeSnackbarShown = false
    private var pendingPage = -1

    private val adapter = object : RecyclerView.Adapter<PageHolder>() {
        override fun getItemCount(): Int = headerPages + pages.size

        override fun getItemViewType(position: Int): Int = if (position < headerPages) HEADER else ITEMS

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder =
                PageHolder(FrameLayout(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                })

        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            holder.page.removeAllViews()
            holder.items = emptyList()
            holder.itemViews = emptyList()
            if (position < headerPages) {
                holder.page.addView(createHeader(), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            } else {
                bindItems(holder, position, pages[position - headerPages])
            }
        }
    }

    /** One page: a frame holding the header or the item views of the page. */
    private class PageHolder(val page: FrameLayout) : RecyclerView.ViewHolder(page) {
        var items: List<FeedItem> = emptyList()
        var itemViews: List<ItemView> = emptyList()
    }

    init {
        flipView.setAdapter(adapter)
        flipView.addPageSelectedListener(::onPageSelected)
    }

    override fun onCreate(savedState: Bundle?) {
        val restored = savedState ?: (stateHolder.parcelable as? Bundle)?.takeIf { restoreState }
        if (restored != null && restored.getString(KEY_SECTION) == flipSection.sectionId()) {
            pendingPage = restored.getInt(KEY_PAGE, -1)
        }
        itemEvents = flipSection.itemEventBus.events()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ event ->
                    if (event !is Section.SectionItemEvent.Start) refreshPages(event is Section.SectionItemEvent.Error)
                }, { error -> AppLogger.ROOT.logException(error) })
        // The feed is asked for first, so a saved page waits for the fresh items.
        if (allowFeed) {
            SectionSync.updateFeed(flipSection, false, false)
        }
        refreshPages()
    }

    private fun refreshPages(loadFailed: Boolean = false) {
        val rules = FlipboardManager.instance.dynamicRules
        items = flipSection.items.orEmpty().filterNot { rules.shouldFilterItem(it, false) }
        val perPage = SectionTemplates.forcedTemplate()?.itemsPerPage ?: 1
        pages = items.chunked(perPage)
        adapter.notifyDataSetChanged()
        // A saved page shows once the items are in: beyond them the next items load first; with
        // no more to load (or a load failed) the last page shows. It applies once, never later.
        if (pendingPage >= 0 && pages.isNotEmpty() && !flipSection.isLoading) {
            if (pendingPage >= adapter.itemCount && !loadFailed && allowFeed && SectionSync.updateFeed(flipSection, true, false)) return
            flipView.setCurrentPage(minOf(pendingPage, adapter.itemCount - 1), false)
            pendingPage = -1
        }
    }

    private fun createHeader(): View {
        val context = activity
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, context.resources.displayMetrics).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                text = flipSection.title
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 32f)
            })
            // The people behind the section's status updates; a tap opens one of them.
            if (items.any { it.isStatus && it.authorSectionLink != null }) {
                addView(AuthorAvatarStrip(context).apply { setItems(items) })
            }
            // Subsections are links to the section's tabs; a tap shows that subsection.
            if (hasSubsections) {
                sectionLinks?.forEach { link ->
                    addView(TextView(context).apply {
                        text = link.title
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                        setPadding(0, padding / 2, 0, 0)
                        setOnClickListener { onSubsection(link) }
                    })
                }
            }
        }
    }

    private fun bindItems(holder: PageHolder, position: Int, pageItems: List<FeedItem>) {
        val inflater = LayoutInflater.from(activity)
        val container: ViewGroup = if (pageItems.size == 1) {
            holder.page
        } else {
            LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }.also {
                holder.page.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        }
        holder.items = pageItems
        holder.itemViews = pageItems.map { item ->
            val itemView = StoryBoardViews.create(inflater, container, flipSection, parentSection, item,
                    pageItems.size == 1, StoryBoardViews.StoryBoardViewFlags(), pageItems.size == 1, false,
                    View.OnClickListener { view -> openItem((view as? ItemView)?.item ?: item) }, isEmbedded = false, sectionViewUsageTracker = usageTracker)
            itemView.bind(parentSection, flipSection, item)
            val params = if (container is LinearLayout) {
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            } else {
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            container.addView(itemView.getView(), params)
            itemView
        }
        if (shown && position == flipView.currentPage) {
            setPageActive(holder, true)
        }
    }

    private fun openItem(item: FeedItem) {
        val link = item.section
        if (item.isSection && link != null) {
            SectionNavigator.forLink(link).open(activity, "layout")
        } else {
            ProfileNavigator.openItem(activity, item, "layout", flipSection)
        }
    }

    private fun holderAt(page: Int): PageHolder? = flipView.pageHolder(page) as? PageHolder

    private var activePage = -1

    private fun onPageSelected(page: Int, fromUser: Boolean) {
        if (page != activePage && activePage >= 0) {
            holderAt(activePage)?.let { setPageActive(it, false) }
            SectionViewUsageTracker.postScroll(flipSection.sectionId(), page - activePage)
        }
        activePage = page
        if (shown) holderAt(page)?.let { setPageActive(it, true) }
        // Flipping near the last page loads the section's next page of items.
        if (allowFeed && page >= adapter.itemCount - LOAD_MORE_DISTANCE) {
            SectionSync.updateFeed(flipSection, true, false)
        }
    }

    /** Tells the page's item views they are (no longer) on screen, and counts them as seen. */
    private fun setPageActive(holder: PageHolder, active: Boolean) {
        holder.itemViews.forEach { itemView ->
            val view = itemView.getView()
            // Each item view overrides one of these names; the others just return the value.
            (view as? ViewVisibilityListener)?.let { listener ->
                listener.handleVisibility(active)
                listener.prepareAutoPlay(active)
                listener.onSelectedChanged(active)
                listener.setVisibilityState(active)
                listener.setActive(active)
                listener.onViewableChanged(active)
            }
            // Last, so a page's own playback follows whether it is the page on screen.
            (view as? CarouselPageView)?.setCarouselPageActive(active)
        }
        if (active) {
            holder.items.forEach { usageTracker.trackItemDisplayed(flipSection, it, "flip") }
        }
    }

    override fun getSection(): Section? = flipSection

    override fun getFeedItems(): List<FeedItem>? = items

    /** Ready to resume where the user was only while at the first page. */
    override fun isReadyToResume(): Boolean = flipView.currentPage == 0

    /** Whether the last resetPosition offered to go back to where the user was. */
    override fun isSnackbarShown(): Boolean = resumeSnackbarShown

    override fun getSavedState(): Bundle? = Bundle().apply {
        putString(KEY_SECTION, flipSection.sectionId())
        putInt(KEY_PAGE, flipView.currentPage)
    }

    override fun onDestroy() {
        itemEvents?.dispose()
        itemEvents = null
        if (restoreState) stateHolder.parcelable = getSavedState()
        if (shown) setShown(false, false)
    }

    /** Shows the page of the item at this position. */
    override fun scrollToPosition(pos: Int) {
        val perPage = SectionTemplates.forcedTemplate()?.itemsPerPage ?: 1
        flipView.setCurrentPage(headerPages + pos / perPage, true)
    }

    /** Goes back to the first page and offers to return to the item that was shown. */
    override fun resetPosition() {
        val page = flipView.currentPage
        val perPage = SectionTemplates.forcedTemplate()?.itemsPerPage ?: 1
        val lastItem = (page - headerPages) * perPage
        flipView.setCurrentPage(0, false)
        resumeSnackbarShown = lastItem > 0
        if (resumeSnackbarShown) {
            ScrollToTopHost.ResumeSnackbarHelper.showResumeSnackbar(this, flipView, lastItem)
        }
    }

    /** true: the content is on screen (its usage session runs); false: it is hidden. */
    override fun setShown(loading: Boolean, showSpinner: Boolean) {
        if (shown == loading) return
        shown = loading
        holderAt(flipView.currentPage)?.let { setPageActive(it, loading) }
        if (loading) {
            usageTracker.startSession(flipSection, navFrom)
        } else {
            usageTracker.endSession(flipSection, navFrom)
        }
    }

    /** The next session end reports that the app went to the background. */
    override fun dismissPending() {
        navFrom = "background"
    }

    private companion object {
        const val HEADER = 0
        const val ITEMS = 1
        const val KEY_SECTION = "flip_section_id"
        const val KEY_PAGE = "flip_page"
        /** How close to the last page (in pages) the next items are asked for. */
        const val LOAD_MORE_DISTANCE = 2
    }
}
