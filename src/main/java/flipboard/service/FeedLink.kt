package flipboard.service

/**
 * A link to a section's feed, with where the user came from; what SectionFetcher.openSection opens.
 */
data class FeedLink(val remoteId: String, val feedType: String?, val title: String?, val navFrom: String)
