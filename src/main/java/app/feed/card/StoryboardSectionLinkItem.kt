/*
 * Wraps a section link as a storyboard item card and derives from it the section's tile image and
 * the feed item to show.
 */
package app.feed.card

import app.ui.hashtagHeader
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.SectionLinkItem

class StoryboardSectionLinkItem(item: SectionLinkItem<FeedItem>, inGroup: Boolean) : AbstractItemCard<SectionLinkItem<FeedItem>>(ItemType.ITEM_SECTION_STORYBOARD, item, inGroup, false) {
    val tileImage: Image?
    val feedItem: FeedItem

    init {
        item.image
        val title = if (item.feedType == "topic") item.title.hashtagHeader() else item.title
        val byline = item.authorDisplayName
        val authorImage = item.authorImage
        tileImage = item.legacyItem.section?.tileImage
        // Uses the item the link refers to when present, otherwise the link's own legacy item.
        feedItem = item.legacyItem.refersTo ?: item.legacyItem
    }
}
