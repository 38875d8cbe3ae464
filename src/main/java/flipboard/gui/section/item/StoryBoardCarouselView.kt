/*
 * Shows a story-board feed item as a horizontally swiped carousel of pages laid over a panning
 * background image. bind turns the item into a flat list of CarouselItem entries, expanding
 * multi-page items into one entry per page and splicing companion ads in, then gives that list to
 * CarouselView, which calls createItemView back for each page. The page-change callbacks move the
 * background and switch which page view is active, while setActive opens and closes one viewing
 * span with timing, impression counting and an ad verification session. setViewFlags and
 * setListeners must run before pages are built or selected, because createItemView and
 * onPageSelected read the lateinit fields they set.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import flipboard.app.flipping.FlipMessages
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.ViewBinder
import flipboard.gui.section.CarouselPageView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.StoryBoardViews
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdFlipTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserService
import flipboard.toolbox.usage.UsageEvent
import util.ColorCompat
import hj.MiscUtil
import listeners.ViewVisibilityListener
import app.ui.ContextUtils
import flipboard.gui.section.SectionNavigator
import ph.VerificationSession
import app.R
import java.util.concurrent.atomic.AtomicInteger

class StoryBoardCarouselView(context: Context) : FrameLayout(context), ItemView,
        ViewVisibilityListener, CarouselView.CarouselViewAdapter<StoryBoardCarouselView.CarouselItem>,
        ViewPager.OnPageChangeListener {
    /**
     * Both views come from the layout inflated in init and are looked up through ViewBinder on
     * first access.
     */
    private val carouselView: CarouselView by ViewBinder.bind(this, R.id.carousel_view)
    private val panningBackgroundImageView: PanningImageView by ViewBinder.bind(this, R.id.panning_background_view)

    override fun getItem(): FeedItem? = feedItem

    var feedItem: FeedItem? = null

    /**
     * Filled by bind, and indexed by the page positions that CarouselView reports, so positions
     * and list indices line up.
     */
    private lateinit var carouselItems: List<CarouselItem>
    private var parentSection: Section? = null
    private lateinit var section: Section
    private lateinit var storyBoardViewFlags: StoryBoardViews.StoryBoardViewFlags
    private lateinit var storyBoardClickListener: View.OnClickListener
    private lateinit var onHorizontalPageChange: () -> Unit
    /**
     * Stays 0 in this class; a CarouselItem whose page index equals it is the first page of its
     * feed item, which is the only page trackPageShown counts.
     */
    private var storyBoardIndex: Int = 0
    /**
     * Pixel offset from the previous onPageScrolled call, used to turn absolute offsets into a
     * per-call scroll delta.
     */
    private var lastScrollPosition: Int = 0

    var sectionViewUsageTracker: SectionViewUsageTracker? = null
    /**
     * Counts impression-bus events for this item's flint ad during one active span; it is reset
     * when the span opens and read when it closes.
     */
    private val impressionCount = AtomicInteger(0)
    private var viewedSubscription: io.reactivex.disposables.Disposable? = null
    /**
     * Feed items whose display metric was logged in the current span, kept without duplicates;
     * their count goes into trackViewed.
     */
    private val viewedItems = mutableListOf<FeedItem>()
    private var verificationSession: VerificationSession? = null

    /**
     * -1 means no span is open; setActive(false) reports a viewed duration only when this is
     * positive.
     */
    private var viewStartTime = -1L

    /**
     * Carousel positions of the first and last multi-page entries, or -1 when there are none; each
     * multi-page item overwrites firstPageIndex with its own first page.
     */
    private var firstPageIndex = -1
    private var lastPageIndex = -1
    /**
     * -1 until the first onPageSelected call, and setActive and onPageSelected skip their per-page
     * work while it is negative.
     */
    private var currentPage = -1

    init {
        LayoutInflater.from(context).inflate(R.layout.carousel_view, this)
    }

    // number of carousel entries before the first page of the story board item at index
    private fun countLeadingPages(index: Int, carouselItems: List<CarouselItem>): Int {
        // List.get throws when index is past the story items; if the target is never found,
        // takeWhile counts every entry, so the result equals the list size.
        val targetItem = feedItem?.items?.get(index)
        return carouselItems.takeWhile { carouselItem -> carouselItem.getFeedItem() != targetItem }.size
    }

    private fun buildCarouselItems(item: FeedItem): List<CarouselItem> {
        with(mutableListOf<CarouselItem>()) {
            // Filtering applies only when there is no flint ad, and the result is written back to
            // item.items, so later reads such as lastOrNull in bind see the filtered list.
            if (item.flintAd == null) {
                var storyBoardItems: List<FeedItem> =
                        item.items?.filterNot { storyBoardItem -> FlipboardManager.instance.dynamicRules.shouldFilterItem(storyBoardItem, false) }
                                ?: emptyList()
                // If every item is filtered out, the first original item is kept, or a new
                // FeedItem("status") when there were none, so the carousel never ends up empty.
                if (storyBoardItems.isEmpty()) {
                    val fallbackItem = (item.items?.firstOrNull() ?: FeedItem("status"))
                    storyBoardItems = listOf(fallbackItem)
                }
                item.items = storyBoardItems
            }

            item.items?.forEach { storyBoardItem ->
                storyBoardItem.parentGroup = feedItem
                // A span of 3 added while the list holds 2 entries produces entries at positions
                // 2, 3 and 4 with page indices 0, 1 and 2, and sets firstPageIndex to 2 and
                // lastPageIndex to 4.
                if (storyBoardItem.multiPageSpan > 0) {
                    var localStoryBoardIndex = storyBoardIndex
                    var multiPageCount = storyBoardItem.multiPageSpan
                    while (multiPageCount > 0) {
                        if (localStoryBoardIndex == storyBoardIndex) {
                            firstPageIndex = this@with.size
                        }
                        lastPageIndex = this@with.size
                        this@with.add(CarouselItem(storyBoardItem, localStoryBoardIndex++))
                        multiPageCount--
                    }
                } else {
                    this@with.add(CarouselItem(storyBoardItem, storyBoardIndex))
                }
            }
            item.flintAd?.companion_ads?.forEach { companionAd ->
                if (!(companionAd.index < 0 && companionAd.index != -3)) {
                    companionAd.companion_ad?.let { ad ->
                        val position = if (companionAd.index >= 0) {
                            // insert before the first page of the item at that index
                            countLeadingPages(companionAd.index, this)
                        } else {
                            // index -3 appends the ad at the end
                            size
                        }
                        // With multi-page entries at 2 to 4, an ad placed at position 2 shifts
                        // them, so firstPageIndex becomes 3 and lastPageIndex becomes 5; an ad
                        // appended at the end moves neither.
                        this.add(position, CarouselItem(ad, storyBoardIndex))
                        // Pages at or after the inserted ad move up by one.
                        if (position <= firstPageIndex) firstPageIndex++
                        if (position <= lastPageIndex) lastPageIndex++
                    }
                }
            }

            return this
        }
    }

    /**
     * Gives the background shift in view widths, positive before the multi-page range, negative
     * after it and 0 inside it. With firstPageIndex 2, position 1.4 gives 0.6 and 0.5 gives 1.5,
     * clamped to 1. With no multi-page item (both -1), position 0 gives -1, which keeps the
     * background a full width off screen.
     */
    private fun computePanOffset(position: Float): Float {
        return when {
            position < firstPageIndex -> MiscUtil.clamp(firstPageIndex - position, 0f, 1f)
            position > lastPageIndex -> MiscUtil.clamp(lastPageIndex - position, -1f, 0f)
            else -> 0f
        }
    }

    private fun openItemSectionLink(item: FeedItem, sectionRoot: StoryBoardCarouselView,
                          sender: ItemView, view: View) {
        // The author link wins over the topic link, and only its title is passed on; a null link
        // passes a null title.
        val link = item.authorSectionLink ?: item.topicSectionLink
        val activity = ContextUtils.findFlipboardActivity(sectionRoot)
        val senderView = sender.getView()
        val section = sectionRoot.section
        SectionNavigator.openItemLink(activity, senderView, section, item, "layout", link?.title)
    }

    /**
     * Ad entries return early because their feed item is null, and later pages of a multi-page
     * item fail the index check, so each story is tracked once per selection; an album logs each
     * of its child items.
     */
    private fun trackPageShown(page: Int) {
        val pageIndex = carouselItems[page].getPageIndex()
        val carouselItem = carouselItems[page].getFeedItem() ?: return
        if (pageIndex == storyBoardIndex) {
            carouselItem.let {
                sectionViewUsageTracker?.trackItemDisplayed(section, it, "story_board")
                if (it.isAlbum) {
                    it.items?.forEach { trackViewedItem(it) }
                } else {
                    trackViewedItem(it)
                }
            }
        }
    }

    /**
     * Items without a display metric are neither logged nor counted toward viewedItems.
     */
    private fun trackViewedItem(item: FeedItem) {
        val display = item.metricValues?.display
        display?.let {
            AdFlipTracker.logMetric(display, null, false, false)
            if (item !in viewedItems) {
                viewedItems.add(item)
            }
        }
    }

    /**
     * Fires only when the ad has an impression value and impressionLogged is false; it is called
     * on every selection that onPageSelected handles.
     */
    private fun logAdImpression(page: Int) {
        val ad = carouselItems[page].getAd()
        if (ad?.impressionValue != null && ad.impressionLogged == false) {
            AdFlipTracker.trackEvent(ad.impressionValue, AdFlipTracker.TrackingEventType.IMPRESSION,
                    ad.impression_tracking_urls, false, ad, null)
        }
    }

    /**
     * Called for each FLIP_STARTED message received in onAttachedToWindow, so the background stops
     * moving while the page flips.
     */
    private fun StoryBoardCarouselView.stopPanningForFlip(it: FlipMessages.FlipMessage) {
        panningBackgroundImageView.stopPanning()
    }

    /**
     * Called for each dynamic-rules event, so pages are rebuilt and createItemView's filter check
     * runs again under the new rules.
     */
    private fun StoryBoardCarouselView.refreshCarousel(it: UserService.SectionEvent?) {
        carouselView.refreshLayout(true)
    }

    /**
     * Holds either a feed item or an ad, never both, plus the page index within a multi-page item,
     * or storyBoardIndex for single pages and ads.
     */
    class CarouselItem {
        private var pageIndex = -1
        private val item: FeedItem?
        private val ad: Ad?

        constructor(item: FeedItem, pageIndex: Int) {
            this.item = item
            this.ad = null
            this.pageIndex = pageIndex
        }

        constructor(ad: Ad, pageIndex: Int) {
            this.item = null
            this.ad = ad
            this.pageIndex = pageIndex
        }

        fun getAd(): Ad? {
            return ad
        }

        fun getPageIndex(): Int {
            return pageIndex
        }

        fun getFeedItem(): FeedItem? {
            return item
        }
    }

    /**
     * Creates a session only when the flint ad carries vendor verification scripts; otherwise the
     * existing session field is left as it is.
     */
    fun setupVerification() {
        feedItem?.flintAd?.vendor_verification_scripts?.let {
            verificationSession = VerificationSession.createAdSession(this,
                    context,
                    it)
        }
    }

    /**
     * The per-page block needs a selected page. Activation records the start time, tracks the
     * shown page, starts panning and activates the page view, then counts impression events
     * identical to this item's flint ad. Deactivation reports elapsed time, viewed-item count and
     * impressions, then resets all of that state. It returns the value it was passed.
     */
    override fun setActive(active: Boolean): Boolean {
        if (currentPage >= 0) {
            val itemView = carouselView.getPageView(currentPage)

            if (active) {
                viewStartTime = SystemClock.elapsedRealtime()
                trackPageShown(currentPage)
                if (itemView is MultiPageItemView) {
                    panningBackgroundImageView.startPanning()
                }
                if (itemView is CarouselPageView) {
                    itemView.setCarouselPageActive(true)
                }
                impressionCount.set(0)
                // The subscription is stored so deactivation can dispose it and stop counting.
                viewedSubscription = AdFlipTracker.impressionBus.events()
                        .doOnNext {
                            if (it === feedItem?.flintAd) {
                                impressionCount.incrementAndGet()
                            }
                        }
                        .subscribe()
            } else {
                feedItem?.let {
                    val viewedMetric = it.metricValues?.viewed
                    if (viewedMetric != null && viewStartTime > 0) {
                        val impressions = impressionCount.get()
                        AdFlipTracker.trackViewed(it.metricValues?.viewed,
                                SystemClock.elapsedRealtime() - viewStartTime, viewedItems.size,
                                impressions.takeUnless { it == 0 }, false)
                    }

                    viewStartTime = -1
                    if (itemView is MultiPageItemView) {
                        panningBackgroundImageView.stopPanning()
                    }
                    if (itemView is CarouselPageView) {
                        itemView.setCarouselPageActive(false)
                    }
                    viewedSubscription?.dispose()
                    viewedSubscription = null
                    viewedItems.clear()
                }
            }
        }

        if (active) {
            verificationSession?.startSession()
            verificationSession?.recordImpression()
        } else {
            verificationSession?.finishSession()
            // After a session finishes, a new one is created at once, so the next activation
            // starts a fresh session instead of reusing the finished one.
            setupVerification()
        }

        return active
    }

    /**
     * The adapter and page listener are registered before setItems, so CarouselView can call back
     * into this view while it builds pages.
     */
    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.feedItem = item
        this.parentSection = parentSection
        this.section = section

        carouselView.setViewAdapter(this)
        carouselView.setOnPageChangeListener(this)
        carouselItems = buildCarouselItems(item)
        carouselView.setItems(carouselItems)
        val lastItem: FeedItem? = item.items?.lastOrNull()
        val arrowHintDisabled = lastItem?.customizer?.customizations?.storyboardArrowHintDisabled ?: false
        // The arrow hint appears only when there is more than one entry and the last story item
        // does not turn it off; a missing customization counts as not turned off.
        if (carouselItems.size > 1 && !arrowHintDisabled) {
            carouselView.showArrowHint()
        }
        carouselView.bindHeader(section, item)
        if (item.flintAd != null) {
            carouselView.showAdIndicator()
        }
        setupVerification()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // FLIP_STARTED messages are delivered on the main thread, and both subscriptions are tied
        // to this view through ContextUtils.bindTo.
        val flipStartedEvents = ColorCompat.observeOnMainThread(FlipMessages.events()
                .filter { it.message == FlipMessages.Message.FLIP_STARTED })
                .doOnNext {
                    stopPanningForFlip(it)
                }
        ContextUtils.bindTo(flipStartedEvents, this).subscribe()

        ContextUtils.bindTo(FlipboardManager.instance.dynamicRules.eventBus.events(), this)
                .subscribe {
                    refreshCarousel(it)
                }
    }

    /**
     * Translation follows the pan offset times the view width. Inside the multi-page range the
     * offset is 0: at rest (0 pixels) the automatic pan resumes, and mid-swipe the image is moved
     * by the change since the last call, such as 40 after an earlier 120 when the offset is now
     * 160.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val scrollDelta = positionOffsetPixels - lastScrollPosition
        val panOffset = computePanOffset(position + positionOffset)
        panningBackgroundImageView.stopPanning()
        panningBackgroundImageView.translationX = panOffset * measuredWidth
        if (panOffset == 0f) {
            if (positionOffsetPixels == 0) {
                panningBackgroundImageView.startPanning()
            } else {
                panningBackgroundImageView.stopPanning()
                panningBackgroundImageView.panTo(scrollDelta)
            }
        }

        lastScrollPosition = positionOffsetPixels
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * The first call only records the position, because currentPage is still -1. After that,
     * moving to a different feed item is a major change with tracking, a swipe event and the
     * page-change callback. Moving between pages of one multi-page item is a minor change that
     * only switches page activity.
     */
    override fun onPageSelected(position: Int) {
        if (carouselView.viewCount > 0 && currentPage >= 0) {
            val lastPageView = carouselView.getPageView(currentPage)
            val pageView = carouselView.getPageView(position)

            var pageChanged = false
            if (position != currentPage) {
                val currentItem = carouselItems[currentPage].getFeedItem()
                val nextItem = carouselItems[position].getFeedItem()
                // Feed items are compared by identity, and ad entries have a null feed item, so
                // moving between two adjacent ads counts as a minor change.
                if (currentItem !== nextItem) {
                    // MAJOR
                    if (pageView is CarouselPageView) {
                        pageView.setCarouselPageActive(true)
                    }
                    if (lastPageView is CarouselPageView) {
                        lastPageView.setCarouselPageActive(false)
                    }
                    trackPageShown(position)

                    UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general)
                            .set(UsageEvent.CommonEventData.section_id, section.sectionId())
                            .set(UsageEvent.CommonEventData.nav_from, feedItem?.findAdditionalUsage()?.get("franchise_source"))
                            .set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                            .set(UsageEvent.CommonEventData.page_num, position)
                            .submit()

                    // Called only on a major change.
                    onHorizontalPageChange()
                    pageChanged = true
                }
            }

            if (!pageChanged && position != currentPage) {
                // MINOR
                if (lastPageView is MultiPageItemView) {
                    lastPageView.setCarouselPageActive(false)
                }
                if (pageView is MultiPageItemView) {
                    pageView.setCarouselPageActive(true)
                }
            }

            logAdImpression(position)
        }
        currentPage = position
    }


    /**
     * Ad entries get an AdItemView. Items that the dynamic rules now filter get a flagged
     * placeholder. Multi-page items and images with overlay customizations get a
     * MultiPageItemView. Everything else gets a standard story-board view.
     */
    override fun createItemView(carouselItem: CarouselItem, position: Int, recycledView: View?, container: ViewGroup): View {
        val storyBoardItem = carouselItem.getFeedItem()
        val storyBoardIndex = carouselItem.getPageIndex()
        val ad = carouselItem.getAd()

        if (storyBoardItem == null) {
            val adItemView = View.inflate(context, R.layout.section_ad_item_view, null) as AdItemView
            adItemView.bindAd(section, AdFlipTracker.AdDisplayData(ad, ad?.getBestAssetToDisplay(width, height, false)))
            adItemView.bind(parentSection, section, ad?.item)
            return adItemView
        }

        if (FlipboardManager.instance.dynamicRules.shouldFilterItem(storyBoardItem, false)) {
            // The flagged placeholder still takes the story-board click listener, so tapping it
            // behaves like tapping a normal page.
            with(FlaggedItemViewHolder(context, this, R.layout.flagged_storyboard_item)) {
                (view.findViewById<View>(R.id.flagged_view) as FLTextIntf).setText(resources.getString(R.string.flagged_item_storyboard_page))
                view.setOnClickListener(storyBoardClickListener)
                return view
            }
        } else {
            // multipage item
            if (storyBoardItem.isMultiPage()) {
                // Only the page with index 0 sets the shared background image, so the later pages
                // of the same item do not reset it.
                if (storyBoardIndex == 0) {
                    panningBackgroundImageView.setImage(storyBoardItem.image)
                }
                return MultiPageItemView(context).apply {
                    carouselView.headerHeight.let {
                        // Page content is bounded between the carousel header and the container
                        // height minus that same header height.
                        setVerticalBounds(it, container.measuredHeight - it)
                    }
                    setIndex(storyBoardIndex)
                    bind(parentSection, section, storyBoardItem)
                }
            } else if (storyBoardItem.isImage && ColorCompat.isNotEmpty(storyBoardItem.overlayCustomizations)) {
                return MultiPageItemView(context).apply {
                    carouselView.headerHeight.let {
                        setVerticalBounds(it, container.measuredHeight - it)
                    }
                    setIndex(storyBoardIndex)
                    bind(parentSection, section, storyBoardItem)
                }
            } else {
                val carouselItemView = StoryBoardViews.create(LayoutInflater.from(context), container, section, null, storyBoardItem,
                        false, storyBoardViewFlags, true, false, storyBoardClickListener, isEmbedded = false,
                        sectionViewUsageTracker = sectionViewUsageTracker)
                carouselItemView.bind(parentSection, section, storyBoardItem)
                carouselItemView.getView().setOnClickListener(storyBoardClickListener)
                // Tapping the story link opens the author or topic section of this page's item.
                carouselItemView.setStoryClickListener(0) { view -> openItemSectionLink(storyBoardItem, this, carouselItemView, view) }
                // The standard view gets the header height so its layout can account for the
                // carousel header.
                carouselItemView.isHeaderHidden(carouselView.headerHeight)
                return carouselItemView.getView()
            }
        }
    }

    fun setViewFlags(itemViewFlags: StoryBoardViews.StoryBoardViewFlags) {
        this.storyBoardViewFlags = itemViewFlags
    }

    fun setListeners(onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit) {
        this.storyBoardClickListener = onClickListener
        this.onHorizontalPageChange = onHorizontalPageChange
    }

    /**
     * Does nothing; click handling is wired per page in createItemView.
     */
    override fun setStoryClickListener(i: Int, onClickListener: View.OnClickListener) {}

    /**
     * Always returns false.
     */
    override fun isHeaderHidden(height: Int): Boolean {
        return false
    }

    override fun getView(): StoryBoardCarouselView {
        return this
    }

    /**
     * Always returns false, so swiping is never disabled.
     */
    override fun isSwipeDisabled(): Boolean {
        return false
    }

    /**
     * Returns 0 for every entry.
     */
    override fun getItemViewType(carouselItem: CarouselItem, position: Int): Int {
        return 0
    }
}
