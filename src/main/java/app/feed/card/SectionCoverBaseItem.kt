package app.feed.card

import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.SectionCoverItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink

/**
 * A section's cover shown as the header of its list: the cover item's title, texts, image and
 * author, read once from it.
 */
open class SectionCoverBaseItem(viewType: ItemType, coverItem: SectionCoverItem<out FeedItem?>) :
        FeedPackageItem(viewType, true, false, false) {

    @Suppress("UNCHECKED_CAST")
    val coverItem: SectionCoverItem<FeedItem> = coverItem as SectionCoverItem<FeedItem>

    private val feedItem: FeedItem? = coverItem.legacyItem

    val title: CharSequence? = feedItem?.getStrippedTitle() ?: feedItem?.title
    val description: String? = feedItem?.description
    val text: String? = feedItem?.getStrippedExcerptText() ?: feedItem?.getPlainText()
    val image: Image? = feedItem?.getAvailableImage()
    val attribution: String? = feedItem?.getImageAttribution()
    val authorImage: Image? = feedItem?.getAuthorImage()
    val authorSectionLink: ValidSectionLink? = feedItem?.getAuthorSectionLink()?.toValidSectionLink()
}
