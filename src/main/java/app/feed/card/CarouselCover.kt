package app.feed.card

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem

/**
 * One cover of the home carousel's cover card: an item and its image, if it has one.
 */
class CarouselCover(val item: ValidItem<FeedItem?>) {
    val image: ValidImage? = item.legacyItem?.getAvailableImage()?.let { ValidImage.from(it) }
}
