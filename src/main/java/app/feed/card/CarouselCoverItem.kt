/*
 * Holds a carousel cover's feed items and wraps each one in a CarouselCover. The covers are sorted
 * once, at construction, by image area with the largest first. The item also keeps its own
 * selected flag.
 */
package app.feed.card

import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem

class CarouselCoverItem : FeedPackageItem, ItemMarker, ItemsHolder, SelectableItem {

    private val items: List<ValidItem<FeedItem?>>
    val sortedCovers: List<CarouselCover>
    private var selected = false

    constructor(items: List<ValidItem<FeedItem?>>) : super(ItemType.ITEM_HOME_CAROUSEL_COVER, true, false, false) {
        this.items = items
        // Covers with no image count as area 0 and so sort last. Because sortedWith is stable,
        // covers of equal area keep their input order.
        sortedCovers = items.map {
            CarouselCover(it)
        }.sortedWith(CoverAreaComparator())
    }

    // Orders covers by image area, largest first
    class CoverAreaComparator : Comparator<CarouselCover> {
        override fun compare(o1: CarouselCover, o2: CarouselCover): Int {
            val area2 = o2.image?.let { it.originalWidth * it.originalHeight } ?: 0
            val area1 = o1.image?.let { it.originalWidth * it.originalHeight } ?: 0
            // The arguments are swapped to give descending order. For example, areas 960000
            // (1200x800) and 120000 (400x300) make this negative, so the larger cover comes first.
            return compareValues(area2, area1)
        }
    }

    companion object {
        /**
         * True only for post, audio, video, album, image, status and section-link items.
         */
        fun isNotCoverType(item: ValidItem<FeedItem?>): Boolean {
            return item is PostItem || item is AudioItem || item is VideoItem || item is AlbumItem || item is ImageItem || item is StatusItem || item is SectionLinkItem
        }
    }

    override fun getItems() = items

    override fun setSelected(value: Boolean) {
        selected = value
    }

    override fun isSelected() = selected
}
