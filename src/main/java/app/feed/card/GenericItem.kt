package app.feed.card

import flipboard.model.AlbumItem
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem
import flipboard.model.toValidSectionLink

/**
 * A plain item card (post, image, album, audio, status, video): its images, title, description
 * and author, read once from the item. [hasIcon] marks the author line with the settings icon
 * (the user's own item).
 */
class GenericItem(
        viewType: ItemType,
        val item: ValidItem<FeedItem>,
        val isInGroup: Boolean,
        val hasIcon: Boolean = false
) : FeedPackageItem(viewType, viewType == ItemType.ITEM_POST_LARGE, true, true) {

    private val feedItem: FeedItem = item.legacyItem

    val images: List<Image>? = when (item) {
        is AlbumItem<*> -> item.images
        else -> feedItem.getCroppableImages(MAX_IMAGES)?.takeIf { it.isNotEmpty() }
                ?: feedItem.getAvailableImage()?.let { listOf(it) }
    }

    /** A prefix naming what the item is, for items that are not plain stories. */
    val label: String? = if (item is VideoItem<*>) "Video" else null

    val text: CharSequence? = when (item) {
        is StatusItem<*> -> item.text
        else -> feedItem.getStrippedTitle() ?: feedItem.title
    }

    val description: String? = feedItem.getStrippedExcerptText() ?: feedItem.description

    val authorSectionLink: ValidSectionLink? = when (item) {
        is StatusItem<*> -> item.authorSectionLink
        else -> feedItem.getAuthorSectionLink()?.toValidSectionLink()
    }

    val authorName: String? = feedItem.authorDisplayName

    companion object {
        private const val MAX_IMAGES = 3
    }
}
