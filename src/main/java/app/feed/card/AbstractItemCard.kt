/*
 * Base card that wraps one valid feed item, forwards view type and detail flag to FeedPackageItem,
 * and answers isInGroup from its constructor flag.
 */
package app.feed.card

import flipboard.model.FeedItem
import flipboard.model.ValidItem

abstract class AbstractItemCard<out T : ValidItem<FeedItem>>(
    viewType: ItemType,
    val item: T,
    private val inGroup: Boolean,
    isDetailed: Boolean = false
) : FeedPackageItem(viewType, isDetailed, true, true), GroupableItem, HighlightableItem {
    override var isHighlighted: Boolean = false

    override fun isInGroup(): Boolean {
        return inGroup
    }
}
