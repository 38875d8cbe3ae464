/*
 * Feed header item for a magazine section, built from its cover item and a compact flag.
 */
package app.feed.card

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class MagazineHeaderItem(coverItem: SectionCoverItem<FeedItem?>, private val isCompact: Boolean) : SectionCoverBaseItem(ItemType.FEED_HEADER_MAGAZINE, coverItem) {
    fun isCompact(): Boolean {
        return isCompact
    }
}
