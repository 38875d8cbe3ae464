/*
 * Condensed cover header that records whether it can expand and counts as verified whenever any
 * verifiedType is set.
 */
package app.feed.card

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class SectionCoverCondensedHeader(coverItem: SectionCoverItem<FeedItem>, val isExpandable: Boolean) :
    SectionCoverBaseItem(ItemType.FEED_HEADER_PACKAGE_CONDENSED, coverItem) {

    val isVerified: Boolean =
        coverItem.legacyItem.verifiedType != null
}
