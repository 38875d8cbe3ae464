/*
 * Single-franchise card, never grouped, that keeps a separate gateway item and copies the
 * franchise title at construction.
 */
package app.feed.card

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem

class FranchiseCard(franchiseItem: FranchiseItem<FeedItem>, val gatewayItem: ValidItem<FeedItem>) :
    AbstractItemCard<FranchiseItem<FeedItem>>(ItemType.FRANCHISE_SINGLE, franchiseItem, false) {

    val title: String? = franchiseItem.title
}
