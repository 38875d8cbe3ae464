package app.content

import flipboard.activities.FeedItemType
import flipboard.model.FeedItem
import flipboard.model.VideoUrlItem

/**
 * A row of the video list; its type picks the view holder that shows it.
 */
sealed class VideoListRow(val viewType: FeedItemType)

/** A playable video of the section. */
class VideoListItem(val item: VideoUrlItem<FeedItem>) : VideoListRow(FeedItemType.VIDEO_ITEM)

/** The header above the videos. */
class HeaderItem(val title: String) : VideoListRow(FeedItemType.HEADER)

/** Shown in place of the videos when there are none. */
class NoMoreVideosItem : VideoListRow(FeedItemType.NO_MORE_VIDEOS)
