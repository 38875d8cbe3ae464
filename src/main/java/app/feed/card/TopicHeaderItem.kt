package app.feed.card

import flipboard.model.ValidSectionLink
import flipboard.service.Section

/**
 * The header of a topic's list: the topic's title and followers, its subsections ([items]) and
 * whether the header part is shown; [section] is the topic when it differs from the listed one.
 */
class TopicHeaderItem(
        val items: List<ValidSectionLink>?,
        val showHeader: Boolean,
        val section: Section?
) : FeedPackageItem(ItemType.FEED_HEADER_TOPIC, true, false, false)
