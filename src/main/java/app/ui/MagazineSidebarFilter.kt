package app.ui

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.disposables.Disposable

/**
 * Filters the recommended topic magazines found in the sidebar groups of a section.
 */
object MagazineSidebarFilter {
    /**
     * Emits nothing when the sidebar groups are null or empty.
     */
    private fun emitFilteredMagazines(filteredMagazineConsumer: (List<FeedItem>?, String?, Int?) -> Unit,
                                      magazineIndex: Int, currentSidebarGroups: List<SidebarGroup>?) {
        currentSidebarGroups?.let {
            if (currentSidebarGroups.isNotEmpty()) {
                // Get first group with the "recommended_topic_magazines" usage type value
                val topicGroup = currentSidebarGroups.firstOrNull { sg -> sg.usageType == "recommended_topic_magazines" }
                val renderHint = when {
                    topicGroup?.renderHints != null -> topicGroup.renderHints.firstOrNull()
                    else -> null
                }

                // Perform mutations on the items list if the original render hint type is pagebox carousel or list
                val renderHintType = renderHint?.type
                // Only the "pageboxCarousel" and "pageboxList" render hint types are filtered and
                // handed on. For any other type, or no type, the consumer is not called for this
                // emission.
                if ((renderHintType != null && renderHintType.isNotEmpty() && renderHintType == "pageboxCarousel")
                        || renderHintType == "pageboxList") {
                    val items: List<FeedItem>? = topicGroup?.items
                    // Filter out hidden magazines and non-magazine (remoteid is null) items
                    val filteredItems = items?.filter { item ->
                        FlipboardManager.instance.sections.getSectionByRemoteId(item.remoteid)?.isHidden != true
                    }?.filter { item -> item.remoteid != null }

                    val baseGroupId = topicGroup?.groupId
                    val pageHints = topicGroup?.pageboxHints
                    val currentBackfillIndex = pageHints?.pageIndex
                    // [filter] Do a backfilling if there's still something that we can render
                    if (filteredItems?.isNotEmpty() == true && currentBackfillIndex != null) {
                        // Also ensure the next page index to request is > || == calling index + 1
                        val nextBackfillIndex = Math.max(magazineIndex + 1, currentBackfillIndex)
                        filteredMagazineConsumer(filteredItems, baseGroupId, nextBackfillIndex)
                    } else {
                        // When no items survive, or the group has no page index, the consumer gets
                        // null for both group id and index, so no backfill is requested.
                        filteredMagazineConsumer(filteredItems, null, null)
                    }
                }
            }
        }
    }

    /**
     * Subscribes to the sidebar groups of [section]. On each emission, if a group holds recommended topic
     * magazines, items in hidden sections and items without a remote id are removed before they are handed on.
     * @param filteredMagazineConsumer notify that we have computed a list of filtered magazines to render.
     */
    fun subscribeFilteredMagazines(section: Section, magazineIndex: Int,
                                   filteredMagazineConsumer: (List<FeedItem>?, String?, Int?) -> Unit): Disposable =
            section.getSidebarGroups().subscribe { list -> emitFilteredMagazines(filteredMagazineConsumer, magazineIndex, list) }
}
