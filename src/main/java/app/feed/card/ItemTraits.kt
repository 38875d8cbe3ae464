package app.feed.card

import flipboard.model.FeedItem
import flipboard.model.ValidItem

/**
 * What some list entries also are: part of a group, holders of several items, selectable,
 * highlightable.
 */

/** An entry that may be shown as part of a group of cards. */
interface GroupableItem {
    fun isInGroup(): Boolean
}

/** An entry made of several items. */
interface ItemsHolder {
    fun getItems(): List<ValidItem<FeedItem?>>
}

/** An entry that can be selected. */
interface SelectableItem {
    fun setSelected(value: Boolean)
    fun isSelected(): Boolean
}

/** An entry whose card can be highlighted. */
typealias HighlightableItem = Highlightable
