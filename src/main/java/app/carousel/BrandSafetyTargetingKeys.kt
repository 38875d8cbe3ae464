package app.carousel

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
