package app.carousel

import flipboard.model.TopicInfo

/**
 * A titled group of topics offered in the topic picker (e.g. the recommended ones).
 */
class TopicSuggestionGroup(val title: String, val topics: List<TopicInfo>)
