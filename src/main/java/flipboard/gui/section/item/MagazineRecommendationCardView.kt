/*
 * Shows a feed card with a header, a subheader and a horizontal carousel of the item's child items
 * that snaps one card at a time. bind stores the item and section, caches the children that carry
 * a social id, and picks one of two adapters based on a feature flag. onSelectedChanged later uses
 * the stored pair to report the display and to notify the hosting activity, so bind must run
 * first.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import app.features.FeatureFlags
import flipboard.gui.FLTextView
import flipboard.gui.ItemSpaceDecoration
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.R
import helpers.ViewUtils
import listeners.ViewVisibilityListener

class MagazineRecommendationCardView(context: Context) : ConstraintLayout(context),
    ItemView,
    ViewVisibilityListener {
    /**
     * Calling getItem before bind throws UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section
    /**
     * Inflating with this as root attaches the layout to the card and returns the card itself, so
     * the lookups below search the card's own children.
     */
    private val view: View = LayoutInflater.from(context).inflate(R.layout.magazine_recommendation_card_carousel_view, this)
    private val headerText = view.findViewById<FLTextView>(R.id.magazine_rec_framing_header)
    private val subheaderText = view.findViewById<FLTextView>(R.id.magazine_rec_framing_subheader)
    private val carousel = view.findViewById<RecyclerView>(R.id.magazine_carousel_list)
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    private fun registerSocialItems(items: List<FeedItem>) {
        val socialDatabase = FlipboardManager.getInstance().getSocialItemCache()
        // Items without a social id are skipped; when two items share an id, associateBy keeps the
        // later one.
        val itemsWithSocialId = items.filter { it.socialId != null }
        socialDatabase.addItems(itemsWithSocialId.associateBy { it.socialId!! })
    }

    override fun onSelectedChanged(selected: Boolean): Boolean {
        if (selected) {
            sectionViewUsageTracker?.trackPageboxDisplay(section, feedItem, "pageboxCarousel", "recommended_topic_magazines", feedItem.itemInsertIndex)
            ViewUtils.getActivity(this@MagazineRecommendationCardView).onItemShown(false, false)
        } else {
            ViewUtils.getActivity(this@MagazineRecommendationCardView).onItemHidden()
        }
        // Returns its input unchanged; hiding only notifies the activity and records no usage.
        return selected
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        this.feedItem = item
        this.section = section
        this.headerText.text = context.getString(R.string.select_more_magazines)
        this.subheaderText.text = context.getString(R.string.find_more_magazines)
        // A new snap helper is created on every bind; the earlier one's fling listener is cleared
        // before it attaches.
        val snapHelper: SnapHelper = androidx.recyclerview.widget.PagerSnapHelper()

        item.items?.let {
            registerSocialItems(it)
        }
        // A new adapter is built on each bind; null child items become an empty list for either
        // adapter.
        carousel.adapter = if (FeatureFlags.useMagazineCarouselAdapter()) {
            MagazineCarouselAdapter(section, item.items ?: emptyList())
        } else {
            MagazineTileAdapter(context, section, item.items ?: emptyList())
        }
        carousel.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // attachToRecyclerView throws IllegalStateException when a fling listener is already set,
        // and the previous bind's snap helper leaves one in place.
        carousel.onFlingListener = null
        snapHelper.attachToRecyclerView(carousel)

        // Gap between carousel cards in pixels, read from a dimension resource; added on the first
        // bind only.
        val space = resources.getDimensionPixelSize(R.dimen.magazine_carousel_card_item_space)
        // The check keeps a rebind from stacking a second gap on top of the first.
        if (carousel.itemDecorationCount == 0) carousel.addItemDecoration(ItemSpaceDecoration(space))
    }

    /**
     * Ignores the request; the card stores no click listener, and canDismiss reports that it
     * cannot be dismissed.
     */
    override fun setItemClickListener(position: Int, onClickListener: OnClickListener) {}

    override fun canDismiss(position: Int): Boolean = false
    override fun getView(): View = this
    override fun isFullBleed(): Boolean = false
}
