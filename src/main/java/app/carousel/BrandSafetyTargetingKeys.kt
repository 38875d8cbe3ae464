package app.carousel

import flipboard.model.Ad
import flipboard.model.FeedItem

data class BrandSafetyTargetingKeys(
    val tags: Set<String>,
    val keywords: Set<String>,
    val adjacentTopics: Set<String>,
    val contentUrls: Set<String>,
    val firstContentUrl: String?,
    val isFirstUrlClean: Boolean?
) {
    /**
     * All matches come out of the original string at once. So "“Apple’s" gives "Apple", but
     * "Apple's)" keeps "'s".
     */
    companion object {
        // Strips leading/trailing non-word characters and a trailing possessive "'s".
        val trimRegex = Regex("^[^\\w]+|[^\\w]+$|['’]+s$")
        val whitespaceRegex = Regex("\\s+")
    }
}

/**
 * The keys of the content an ad would show next to: the hashtags of its texts, the words of its
 * titles, its topics and its URLs, the first of them and whether that item is safe for work.
 */
fun brandSafetyKeysOf(items: List<FeedItem>): BrandSafetyTargetingKeys {
    fun words(text: String?) = text.orEmpty().split(BrandSafetyTargetingKeys.whitespaceRegex)
    val texts = items.flatMap { listOf(it.title, it.strippedExcerptText, it.plainText) }
    val urls = items.mapNotNull { it.sourceURL }
    return BrandSafetyTargetingKeys(
        tags = texts.flatMap(::words).filter { it.startsWith("#") }
            .map { it.replace(BrandSafetyTargetingKeys.trimRegex, "").lowercase() }.filter { it.isNotEmpty() }.toSet(),
        keywords = items.flatMap { words(it.title) }
            .map { it.replace(BrandSafetyTargetingKeys.trimRegex, "").lowercase() }.filter { it.isNotEmpty() }.toSet(),
        adjacentTopics = items.mapNotNull { (it.topicSectionLink ?: it.section)?.title?.lowercase() }.toSet(),
        contentUrls = urls.toSet(),
        firstContentUrl = urls.firstOrNull(),
        isFirstUrlClean = items.firstOrNull()?.let { it.nsfw == 0 }
    )
}

/**
 * Whether an ad may show next to the content with these keys: an ad that is not a brand-safety ad
 * always may; a brand-safety ad may not when the first item is not safe for work, or when a tag,
 * keyword or topic of the content is one the ad excludes.
 */
fun BrandSafetyTargetingKeys.allows(ad: Ad): Boolean {
    if (!ad.isBrandSafetyAd()) return true
    if (isFirstUrlClean == false) return false
    val excluded = ad.brand_safety_exclusions.orEmpty().map { it.lowercase() }
    return excluded.none { it in tags || it in keywords || it in adjacentTopics }
}
