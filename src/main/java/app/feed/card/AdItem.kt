package app.feed.card

/**
 * An ad entry of the list, carrying what the ad card shows.
 */
open class AdItem<T>(viewType: ItemType, val ad: T) : FeedPackageItem(viewType, false, true, true)
