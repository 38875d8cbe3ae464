package ui

import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink

/**
 * The section an item's byline links to.
 */
object SectionLinkHelper {

    /** The item's author section, or null when the item names none that can be opened. */
    @JvmStatic
    fun getAuthorSectionLink(item: FeedItem): ValidSectionLink? = item.authorSectionLink?.toValidSectionLink()
}
