package app.feed.card

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.carousel.LoadingFailedViewHolder
import app.carousel.SectionListPresenter
import app.quaravan.TopicSectionContainer
import app.ui.ActionHandler
import app.ui.FullBleedChecker
import app.ui.MagazineSidebarFilter
import app.ui.SectionModel
import app.ui.bindTo
import app.util.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.StoryBoardViews
import flipboard.gui.section.item.ItemView
import app.carousel.releaseAdView
import flipboard.gui.AdContainerView
import flipboard.gui.section.item.AdItemView
import flipboard.service.AdFlipTracker
import flipboard.service.AdManager
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem
import flipboard.model.toValidItem
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.disposables.Disposable

/**
 * A section shown as a scrolling list of cards (the topic-space layout): an optional header
 * (topic, profile or community), then one card per item of the section, each kind of item in the
 * card made for it, loading the next page as the end comes near. Items the user muted are folded
 * into one "hidden" card. [onSubsection] handles taps on the header's subsections.
 */
class ListSectionView(
        private val activity: FlipboardActivity,
        model: SectionModel,
        private val section: Section,
        navFrom: String,
        private val showHeaderView: Boolean,
        private val subsectionBarEnabled: Boolean,
        barHeight: Int,
        private val onSubsection: (ValidSectionLink) -> Unit,
        private val parentSection: Section? = null,
        private val sectionLinks: List<ValidSectionLink>? = null,
        private val savedState: TopicSectionContainer.StateHolder? = null,
        private val fromSection: Section? = null,
        private val feedItem: FeedItem? = null,
        private val usageFilter: UsageEvent.Filter? = null
) : SectionListPresenter(section, model, navFrom) {

    private val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

    private val recyclerView = RecyclerView(activity).apply {
        layoutManager = this@ListSectionView.layoutManager
        // The list scrolls under the subsections bar, which lies over its top.
        clipToPadding = false
        setPadding(0, if (subsectionBarEnabled) barHeight else 0, 0, 0)
    }

    private val actionHandler = ActionHandler(
            activity,
            section = section,
            recyclerView = recyclerView,
            referringUsageId = navFrom,
            listener = onSubsection
    )

    private val entries = mutableListOf<Entry>()
    /** The ads shown, each with its own view. */
    private val adDisplays = HashMap<FeedItem, AdFlipTracker.AdDisplayData>()
    private val adContainers = HashMap<FeedItem, AdContainerView>()
    private val adapter = CardAdapter()

    private val loadingView = ProgressBar(activity)

    /** Whether the last load of the section's first page failed. */
    private var loadFailed = false
    private val loadingFailedView = LayoutInflater.from(activity).inflate(R.layout.loading_failed_view, null)
    private val loadingFailed: LoadingFailedViewHolder = LoadingFailedViewHolder(loadingFailedView) {
        // Tries again, with the spinner in place of the panel.
        if (section.fetch(false)) {
            loadingFailed.hide()
            loadingView.visibility = View.VISIBLE
        }
    }

    /**
     * The list, with a spinner over it while the first page loads, or the loading-failed panel
     * when it could not be loaded.
     */
    @get:JvmName("getListContentView")
    val contentView: View = FrameLayout(activity).apply {
        addView(recyclerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(loadingView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
        addView(loadingFailedView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
    }

    private var scrolledToFeedItem = false

    /** The recommended magazines of the section's sidebar, as one group of magazine items, and their subscription. */
    private var sidebarMagazines: FeedItem? = null
    private var sidebarMagazinesSubscription: Disposable? = null

    init {
        recyclerView.adapter = adapter
    }

    override fun getContentView(): View = contentView

    override fun getRecyclerView(): RecyclerView = recyclerView

    override fun getLayoutManager(): LinearLayoutManager = layoutManager

    override fun createUsageTracker(): SectionViewUsageTracker = SectionViewUsageTracker()

    override fun getFeedItems(): List<FeedItem>? = section.items

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        section.itemEventBus.events()
                .filter { it is Section.SectionItemEvent.Finish || it is Section.SectionItemEvent.Error }
                .observeOnMain()
                .bindTo(contentView)
                .subscribe { event ->
                    if (!event.isLoadMore) loadFailed = event is Section.SectionItemEvent.Error
                    rebuild()
                }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The next page is asked for when the last card comes within a few of the end.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - LOAD_MORE_DISTANCE) {
                    actionHandler.loadMore()
                }
            }
        })
        sidebarMagazinesSubscription = MagazineSidebarFilter.subscribeFilteredMagazines(section, 0) { magazines, _, _ ->
            activity.runOnUiThread {
                sidebarMagazines = magazines?.takeIf { it.isNotEmpty() }?.let { FeedItem(FeedItem.TYPE_GROUP).apply { items = it } }
                rebuild()
            }
        }
        if (section.items.isEmpty()) {
            section.fetch(false)
        }
        rebuild()
    }

    /** Reports the items now on screen to the section's usage tracker. */
    override fun onScrollIdle() {
        val tracker = model.usageTrackers[section] ?: return
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION) return
        for (position in first..last) {
            entries.getOrNull(position)?.feedItem?.let { tracker.trackItemDisplayed(section, it, "list") }
        }
    }

    override fun onDestroy() {
        savedState?.parcelable = layoutManager.onSaveInstanceState()
        // Leaving the section ends the ads' viewing and frees their views.
        adContainers.values.forEach { it.handleVisibility(false) }
        adDisplays.values.forEach { it.releaseAdView() }
        sidebarMagazinesSubscription?.dispose()
        super.onDestroy()
    }

    /** Builds the cards again from the section's items as they are now. */
    private fun rebuild() {
        entries.clear()
        if (showHeaderView) {
            headerEntry()?.let { entries += it }
        }
        var hiddenRun = false
        for (item in section.items) {
            if (section.isItemHidden(item)) {
                if (!hiddenRun) entries += Entry.Card(HiddenItem(R.string.mute_domains_section_name), null)
                hiddenRun = true
                continue
            }
            hiddenRun = false
            entryFor(item, entries.isEmpty())?.let { entries += it }
        }
        // The sidebar's recommended magazines follow the first item.
        sidebarMagazines?.let { magazines -> entries.add(entries.indexOfFirst { it.feedItem != null } + 1, Entry.Item(ViewKind.MAGAZINE_RECOMMENDATIONS, magazines)) }
        adapter.notifyDataSetChanged()
        loadingView.visibility = if (section.items.isEmpty() && section.isLoading()) View.VISIBLE else View.GONE
        if (section.items.isEmpty() && loadFailed && !section.isLoading()) loadingFailed.show() else loadingFailed.hide()
        scrollToFeedItem()
    }

    /** Opened from an item: the list starts at that item, once it is there. */
    private fun scrollToFeedItem() {
        val target = feedItem ?: return
        if (scrolledToFeedItem) return
        val index = entries.indexOfFirst { it.feedItem == target }
        if (index >= 0) {
            scrolledToFeedItem = true
            recyclerView.scrollToPosition(index)
        }
    }

    private fun headerEntry(): Entry? = when {
        section.isProfile() -> Entry.Card(FeedPackageItem(ItemType.FEED_HEADER_PROFILE, true, false, false), null)
        section.isGroup() -> Entry.Card(FeedPackageItem(ItemType.FEED_HEADER_COMMUNITY, true, false, false), null)
        section.isTopic() || parentSection != null || !sectionLinks.isNullOrEmpty() ->
            // With the subsections bar on, the subsections are in the bar, not in the header.
            Entry.Card(TopicHeaderItem(if (subsectionBarEnabled) null else sectionLinks, true, parentSection), null)
        else -> null
    }

    private fun entryFor(item: FeedItem, isFirst: Boolean): Entry? {
        item.flintAd?.let { ad ->
            val adHolder = adDisplays.getOrPut(item) { item.adHolder ?: AdFlipTracker.AdDisplayData(ad, null) }
            if (item.isNativeAd()) return Entry.Card(NativeAdItem(adHolder), item)
            if (item.adType == "vast") return Entry.Card(VastAdItem(adHolder), item)
        }
        if (item.isMraidAdx() || item.isMraidFullBleed()) return Entry.Item(ViewKind.MRAID_AD, item)
        if (item.isStoryboardSection()) return Entry.Item(ViewKind.STORYBOARD, item)
        val valid: ValidItem<FeedItem> = item.toValidItem() ?: return null
        return when (valid) {
            is SectionCoverItem<*> -> coverEntry(valid as SectionCoverItem<FeedItem>, item, isFirst)
            is VideoItem<*> -> Entry.Item(ViewKind.VIDEO, item)
            is SectionLinkItem<*> -> Entry.Item(ViewKind.SECTION_LINK, item)
            is FranchiseItem<*> -> {
                val children = item.items.orEmpty()
                if (children.isNotEmpty() && children.all { it.isSection() }) {
                    Entry.Item(ViewKind.MAGAZINE_RECOMMENDATIONS, item)
                } else {
                    Entry.Item(ViewKind.CAROUSEL, item)
                }
            }
            else -> {
                val type = when {
                    item.getAvailableImage() == null -> ItemType.ITEM_POST_SMALL
                    // The section's first item fills the page when its image can.
                    item === section.items.first() && FullBleedChecker.isFullBleedEligible(valid, ValidImage.from(item.getAvailableImage()),
                            activity.resources.displayMetrics.widthPixels, activity.resources.displayMetrics.heightPixels) -> ItemType.ITEM_POST_FULL_PAGE
                    isFirst -> ItemType.ITEM_POST_LARGE
                    else -> ItemType.ITEM_POST_MEDIUM
                }
                Entry.Card(GenericItem(type, valid, false), item)
            }
        }
    }

    /** A package's cover heads its list; a magazine's cover is its condensed header. */
    private fun coverEntry(cover: SectionCoverItem<FeedItem>, item: FeedItem, isFirst: Boolean): Entry = when {
        // Asked first: a magazine whose list starts with its cover is a section cover too.
        isFirst && section.isMagazine() -> Entry.Card(SectionCoverCondensedHeader(cover, true), item)
        isFirst && section.isSectionCover() -> {
            val header = SectionCoverPackageHeader(cover, item.getAvailableImage() != null,
                    !(item.getStrippedExcerptText() ?: item.getPlainText()).isNullOrBlank())
            Entry.Card(header, item)
        }
        else -> Entry.Item(ViewKind.SECTION_COVER, item)
    }

    /** One row of the list: a card of this package, or an item view of the section's items. */
    private sealed class Entry(val feedItem: FeedItem?) {
        class Card(val item: FeedPackageItem, feedItem: FeedItem?) : Entry(feedItem)
        class Item(val kind: ViewKind, item: FeedItem) : Entry(item)
    }

    private enum class ViewKind { SECTION_COVER, STORYBOARD, VIDEO, MRAID_AD, SECTION_LINK, CAROUSEL, MAGAZINE_RECOMMENDATIONS }

    private class ItemViewHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)

    /**
     * Opens what was tapped (a story of a storyboard is its own item view): a section item its
     * section, any other item itself.
     */
    private fun openItem(item: FeedItem, view: View) {
        val tapped = (view as? ItemView)?.item ?: item
        val link = tapped.toValidSectionLink()
        if (tapped.isSection && link != null) actionHandler.openSectionLink(link, "layout")
        else tapped.toValidItem()?.let { actionHandler.openItem(it, view, "layout") }
    }

    /** An MRAID ad's row, showing the ad's own container (a container shows one ad for good). */
    private class AdRowHolder(val row: FrameLayout) : RecyclerView.ViewHolder(row) {
        val container: AdContainerView?
            get() = row.getChildAt(0) as? AdContainerView

        fun show(container: AdContainerView) {
            if (container.parent === row) return
            (container.parent as? ViewGroup)?.removeView(container)
            row.removeAllViews()
            row.addView(container)
        }
    }

    /** The MRAID ad's container, a row at most the list's height with the creative scaled into it. */
    private fun adContainerFor(item: FeedItem): AdContainerView = adContainers.getOrPut(item) {
        AdContainerView(activity, recyclerView.height.takeIf { it > 0 }).apply {
            adManager = AdManager()
            setAd(item)
            adDisplays[item]?.view = this
        }
    }

    /** A native or VAST ad's card: the ad's item in an AdItemView, which becomes the ad's view. */
    private class AdCardHolder(parent: ViewGroup) : BaseViewHolder(AdItemView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }) {
        override fun bind(packageItem: FeedPackageItem, section: Section) {
            val adHolder = (packageItem as AdItem<*>).ad as AdFlipTracker.AdDisplayData
            val item = adHolder.ad.item
            val view = itemView as AdItemView
            view.bindAd(section, adHolder)
            view.bind(null, section, item?.refersTo ?: item)
        }
    }

    private inner class CardAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = entries.size

        /** Cards take their item type's number; item views come after all of them. */
        override fun getItemViewType(position: Int): Int = when (val entry = entries[position]) {
            is Entry.Card -> entry.item.viewType.ordinal
            is Entry.Item -> ItemType.values().size + entry.kind.ordinal
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemTypes = ItemType.values()
            if (viewType < itemTypes.size) {
                return createCard(parent, itemTypes[viewType])
            }
            // Page-like views (carousels, videos, covers, ads) take the list's height; the others
            // their own. The view itself is built on bind, by the item views' one picker.
            val kind = ViewKind.values()[viewType - itemTypes.size]
            if (kind == ViewKind.MRAID_AD) return AdRowHolder(FrameLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            })
            val height = if (kind == ViewKind.SECTION_LINK || kind == ViewKind.MAGAZINE_RECOMMENDATIONS) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
            return ItemViewHolder(FrameLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            })
        }

        private fun createCard(parent: ViewGroup, type: ItemType): RecyclerView.ViewHolder = when (type) {
            ItemType.FEED_HEADER_TOPIC -> TopicHeaderViewHolder(parent, savedState, actionHandler)
            ItemType.FEED_HEADER_PROFILE -> ProfileHeaderViewHolder(parent, actionHandler)
            ItemType.FEED_HEADER_COMMUNITY -> CommunityHeaderViewHolder(parent, actionHandler)
            ItemType.FEED_HEADER_PACKAGE -> PackageHeaderViewHolder(parent, actionHandler)
            ItemType.FEED_HEADER_PACKAGE_CONDENSED -> CondensedPackageViewHolder(parent, actionHandler)
            ItemType.ITEM_HIDDEN -> HiddenItemViewHolder(parent, actionHandler)
            ItemType.AD_CONSTRUCTED_NATIVE, ItemType.AD_VAST -> AdCardHolder(parent)
            ItemType.ITEM_POST_FULL_PAGE, ItemType.ITEM_POST_LARGE, ItemType.ITEM_POST_MEDIUM, ItemType.ITEM_POST_SMALL ->
                GenericItemViewHolder.create(section, type, parent, actionHandler)
            else -> throw IllegalArgumentException("No card for $type")
        }

        /** An MRAID ad is seen while its row is on the screen; a native or VAST ad's card once it is. */
        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            (holder as? AdRowHolder)?.container?.handleVisibility(true)
            (holder.itemView as? AdItemView)?.handleVisibility(true)
        }

        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
            val container = (holder as? AdRowHolder)?.container ?: return
            // A rebuild takes the rows off and puts them back at once: only a row still off is hidden.
            recyclerView.post { if (!container.isAttachedToWindow) container.handleVisibility(false) }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val entry = entries[position]) {
                is Entry.Card -> (holder as BaseViewHolder).bind(entry.item, section)
                is Entry.Item -> {
                    if (holder is AdRowHolder) {
                        holder.show(adContainerFor(entry.feedItem!!))
                        return
                    }
                    val frame = (holder as ItemViewHolder).frame
                    val item = entry.feedItem!!
                    frame.removeAllViews()
                    val itemView = StoryBoardViews.create(LayoutInflater.from(activity), frame, section, parentSection, item,
                            false, StoryBoardViews.StoryBoardViewFlags(), true, false, View.OnClickListener { view -> openItem(item, view) },
                            isEmbedded = false, sectionViewUsageTracker = model.usageTrackers[section])
                    itemView.bind(parentSection, section, item)
                    frame.addView(itemView.view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, frame.layoutParams.height))
                }
            }
        }
    }

    companion object {
        /** How close to the end of the list (in cards) the next page is asked for. */
        private const val LOAD_MORE_DISTANCE = 5
    }
}
