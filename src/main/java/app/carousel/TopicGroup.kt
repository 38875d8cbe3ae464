/*
 * Pairs an optional title with a mutable topic list, empty by default.
 */
package app.carousel

import flipboard.model.TopicInfo

internal class TopicGroup(
    val title: String?,
    val topics: MutableList<TopicInfo> = ArrayList()
)
