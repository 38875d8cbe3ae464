package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.R
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.CoverItemView
import flipboard.gui.section.item.ItemCardView
import flipboard.gui.section.item.ItemView
import flipboard.gui.section.item.MagazineRecommendationCardView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.SectionCoverItemView
import flipboard.gui.section.item.StoryBoardCarouselView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem
import flipboard.service.AdFlipTracker
import flipboard.service.Section

/**
 * Picks and builds the item view that fits a feed item: a storyboard carousel (also a group's
 * stories), a native, Facebook or VAST ad's card, a video, a section cover (a magazine's own one
 * with its people), an MRAID ad, a magazine card row, a section tile, a storyboard card or a plain
 * item card.
 */
object StoryBoardViews {

    /** How items are drawn: inside a storyboard, as storyboard cards or as plain item cards. */
    class StoryBoardViewFlags(val useStoryboardCards: Boolean = true)

    /**
     * Builds the view for item (not yet bound). A storyboard inside another one (isEmbedded, or a
     * page of a storyboard) becomes a card instead of a nested carousel. The click listener
     * handles taps on the view.
     */
    @JvmStatic
    fun create(inflater: LayoutInflater, container: ViewGroup, section: Section, parentSection: Section?, item: FeedItem,
               mustFullBleed: Boolean, flags: StoryBoardViewFlags, oneUp: Boolean, lightBackground: Boolean,
               onClickListener: View.OnClickListener, isEmbedded: Boolean,
               sectionViewUsageTracker: SectionViewUsageTracker?): ItemView {
        val context = inflater.context
        val inStoryboard = item.parentGroup?.isStoryBoard == true
        val itemView: ItemView = when {
            (item.isStoryBoard || item.isGroup && !item.items.orEmpty().all(FeedItem::isSection)) && !isEmbedded && !inStoryboard -> StoryBoardCarouselView(context).apply {
                setViewFlags(flags)
                setListeners(onClickListener) {}
                this.sectionViewUsageTracker = sectionViewUsageTracker
            }
            // The same card as in the list layout, which tracks its own taps.
            item.flintAd != null && (item.isNativeAd || item.adType == "vast") -> AdItemView(context).apply {
                bindAd(section, item.adHolder ?: AdFlipTracker.AdDisplayData(item.flintAd, null))
            }
            item.isVideo -> VideoItemView(context).apply { this.sectionViewUsageTracker = sectionViewUsageTracker }
            // A magazine's own cover shows its contributors and metrics.
            item.isSectionCover && section.isMagazine -> inflater.inflate(R.layout.section_cover, container, false) as SectionCover
            item.isSectionCover -> SectionCoverItemView(context)
            item.isMraidAdx || item.isMraidFullBleed -> MraidAdItemView(context).apply { setLightBackground(lightBackground) }
            item.isGroup && item.items.orEmpty().let { it.isNotEmpty() && it.all(FeedItem::isSection) } ->
                MagazineRecommendationCardView(context).apply { this.sectionViewUsageTracker = sectionViewUsageTracker }
            item.isSection -> CoverItemView(context)
            flags.useStoryboardCards && (inStoryboard || item.isStoryboardSection) -> StoryboardItemView(context)
            else -> ItemCardView(context).apply {
                this.mustFullBleed = mustFullBleed
                this.oneUp = oneUp
            }
        }
        if (itemView !is AdItemView) itemView.getView().setOnClickListener(onClickListener)
        return itemView
    }
}
