/*
 * Package cover header that adds flags for whether a header image and subtitle are present.
 */
package app.feed.card

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class SectionCoverPackageHeader(
    coverItem: SectionCoverItem<FeedItem>,
    val hasHeaderImage: Boolean,
    val hasSubtitle: Boolean
) : SectionCoverBaseItem(ItemType.FEED_HEADER_PACKAGE, coverItem)
