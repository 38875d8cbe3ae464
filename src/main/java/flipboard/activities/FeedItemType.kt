package flipboard.activities

/**
 * The kinds of rows in the video list: a video, a header, the "no more videos" row and the info
 * of the video being watched.
 */
enum class FeedItemType {
    VIDEO_ITEM,
    HEADER,
    NO_MORE_VIDEOS,
    CURRENT_VIDEO_INFO
}
