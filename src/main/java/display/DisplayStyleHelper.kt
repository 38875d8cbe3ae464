package display

import flipboard.model.FeedItem

/**
 * How an item is laid out in a feed, as usage events report it under display_style.
 */
object DisplayStyleHelper {

    /** The item's display style; an item with no special layout reports its own type. */
    @JvmStatic
    fun displayStyleOf(item: FeedItem): Any? = when {
        item.isNativeAd -> "native_ad"
        item.isStoryboardSection -> "storyboard"
        item.isMultiPage -> "multi_page"
        item.isSectionCover -> "section_cover"
        item.isGroup -> "group"
        item.isAlbum -> "album"
        item.isVideo -> "video"
        item.isImage -> "image"
        else -> item.type
    }
}
