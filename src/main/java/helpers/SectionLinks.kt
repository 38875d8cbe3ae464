package helpers

import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink

/**
 * The section an item's byline opens.
 */
object SectionLinks {

    /**
     * The item's author section; an item without one falls back to the section it comes from,
     * and then to a link to its author by name.
     */
    @JvmStatic
    fun getAuthorSectionLink(item: FeedItem): ValidSectionLink =
            item.authorSectionLink?.toValidSectionLink()
                    ?: item.toValidSectionLink()
                    ?: ValidSectionLink("author/" + (item.authorUsername ?: item.authorDisplayName ?: item.idString.orEmpty()),
                            item.authorDisplayName, null, "author", "profile", item.service, item.authorImage, null, null)
}
