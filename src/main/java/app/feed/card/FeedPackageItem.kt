package app.feed.card

/**
 * An entry of a section's card list: its [viewType] picks the card that shows it.
 */
open class FeedPackageItem(
        val viewType: ItemType,
        /** Shown with its full details (e.g. the description of a large post). */
        val isDetailed: Boolean,
        /** Tapping the card opens what it shows. */
        val isTappable: Boolean,
        /** The card is set apart from its neighbours with spacing. */
        val hasSpacing: Boolean
)
