package app.ui

import flipboard.model.FeedItem
import flipboard.service.AppSettings
import java.util.Locale
import net.ParsedUrl

fun FeedItem.isSaveableImage(): Boolean {
    val image = availableImage
    var canSaveImage = this.canSaveImage
    if (canSaveImage && (image == null || !image.canSaveImage)) {
        canSaveImage = false
    }
    // A missing source URL makes the item unsaveable even when both flags allow it, while a URL
    // with no parsed host skips the domain check.
    val source = sourceURL ?: return false

    val sourceDomain = ParsedUrl.parse(source)?.host()

    if (sourceDomain != null) {
        val sourceDomainNoWWW = sourceDomain.lowercase(Locale.getDefault()).removePrefix("www.")
        for (domain: String in AppSettings.config().photoSaveDomainBlacklist) {
            val domainNoWWW = domain.removePrefix("www.")
            if (sourceDomainNoWWW == domainNoWWW) {
                canSaveImage = false
                break
            }
        }
    }
    return canSaveImage
}
