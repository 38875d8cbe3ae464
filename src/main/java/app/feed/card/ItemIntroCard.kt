/*
 * Intro card over a status item that copies the item's text and the author link's title and
 * description at construction; each may be null.
 */
package app.feed.card

import flipboard.model.FeedItem
import flipboard.model.StatusItem
import flipboard.model.ValidSectionLink

class ItemIntroCard(item: StatusItem<FeedItem>) : AbstractItemCard<StatusItem<FeedItem>>(ItemType.ITEM_INTRO, item, false) {

    val text: String? = item.text
    val authorTitle: String? = item.authorSectionLink?.title
    val authorDescription: String? = item.authorSectionLink?.description
    val authorSectionLink: ValidSectionLink? = item.authorSectionLink
}
