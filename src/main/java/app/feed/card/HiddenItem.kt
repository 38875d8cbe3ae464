package app.feed.card

/**
 * Stands in the list for items the user muted; [messageResId] is what it says about them.
 */
class HiddenItem(val messageResId: Int) : FeedPackageItem(ItemType.ITEM_HIDDEN, false, false, true)
