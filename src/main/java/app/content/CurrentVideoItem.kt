/*
 * Marks the row for the currently playing video.
 */
package app.content

import flipboard.activities.FeedItemType
import flipboard.model.FeedItem
import flipboard.model.VideoItem

class CurrentVideoItem(val videoItem: VideoItem<FeedItem>) : VideoListRow(FeedItemType.CURRENT_VIDEO_INFO)
