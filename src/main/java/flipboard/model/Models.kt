@file:JvmName("Models")

package flipboard.model

import android.net.Uri
import events.EventEmitter
import flipboard.service.Section

/**
 * Conversions of the server's items and links into their checked, typed forms, and the bus that
 * tells when a section's title changed.
 */

/** Carries a SectionTitleEvent whenever the title or masthead of a section changes. */
val sectionTitleBus = EventEmitter<SectionTitleEvent>()

/**
 * This item as a video, or null when it is not one (or has no id). A video with a URL the app
 * can play becomes a [VideoUrlItem]; with [embedOnly], or without such a URL, it is a plain
 * [VideoItem] that plays in its publisher's page.
 */
fun FeedItem.toVideoItem(embedOnly: Boolean): VideoItem<FeedItem>? {
    val video = primaryItem
    if (!video.isVideo) return null
    val id = video.idString ?: return null
    val url = video.videoUrl
    return if (!embedOnly && url != null) {
        VideoUrlItem(this, id, video.paywall, video.strippedTitle, url, domainOf(video.sourceURL ?: url))
    } else {
        VideoItem(this, id, video.paywall, video.strippedTitle)
    }
}

/**
 * This item in its typed form, chosen by what its primary item is; null for kinds the cards do
 * not show and for items missing what their kind needs (an id, an image, a section link).
 */
fun FeedItem.toValidItem(): ValidItem<FeedItem>? {
    val item = primaryItem
    val id = item.idString ?: return null
    val paywall = item.paywall
    return when {
        item.isPost -> PostItem(this, id, paywall, item.strippedTitle)
        item.isVideo -> toVideoItem(false)
        item.isImage -> item.availableImage?.let { ImageItem(this, id, paywall, it) }
        item.isAlbum -> item.items.orEmpty().mapNotNull { it?.availableImage }
            .takeIf { it.isNotEmpty() }
            ?.let { AlbumItem(this, id, paywall, it) }
        item.isAudio -> AudioItem(this, id, paywall, item.strippedTitle)
        item.isStatus -> StatusItem(this, id, paywall, item.plainText, item.authorSectionLink?.toValidSectionLink())
        item.isSection -> item.toValidSectionLink()?.let { link ->
            val title = link.title ?: item.title ?: return null
            SectionLinkItem(this, id, paywall, link, link.image ?: item.availableImage, link.feedType,
                title, item.authorDisplayName, item.authorImage)
        }
        item.isSectionCover -> SectionCoverItem(this, id, paywall)
        item.isGroup -> FranchiseItem(this, id, paywall, item.title, item.items.orEmpty().mapNotNull { it?.toValidItem() })
        else -> null
    }
}

/** The openable form of this link, or null when it names no section. */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    val id = remoteid ?: return null
    return ValidSectionLink(id, title, description, type, feedType, service, image ?: tileImage, referringText, referringTextLoc)
}

/** A link to this section. */
fun Section.toValidSectionLink(): ValidSectionLink =
    ValidSectionLink(remoteId, title, null, feedType, feedType, service, imageURL?.let { Image(it, 0, 0) }, null, null)

/**
 * The section this item stands for (a section item, e.g. a tab of a sidebar group): its section
 * link, else the item's own section fields; null when it names no section.
 */
fun FeedItem.toValidSectionLink(): ValidSectionLink? {
    getSection()?.toValidSectionLink()?.let { return it }
    val id = remoteid ?: return null
    return ValidSectionLink(id, title, description, FeedItem.TYPE_SECTION, feedType, service, availableImage, null, null)
}

private fun domainOf(url: String?): String? =
    url?.let { Uri.parse(it).host }?.lowercase()?.removePrefix("www.")
