package app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlapClient

/**
 * Starts playing a feed item's video in a video player, with what the player needs to report
 * the playback (section, item, where it was started from).
 */
object VideoLauncher {
    const val EXTRA_SECTION_ID = "extra_section_id"
    const val EXTRA_ITEM_SECTION_ID = "extra_item_section_id"
    const val EXTRA_ITEM_ID = "extra_item_id"
    const val EXTRA_NAV_FROM = "extra_nav_from"
    const val EXTRA_AUTO_PLAY = "extra_auto_play"
    const val EXTRA_VIEW_VISIBLE = "extra_view_visible"
    const val EXTRA_PLAYBACK_START_METHOD = "extra_playback_start_method"

    fun playVideo(
            activityInstance: FlipboardActivity,
            sectionId: String,
            itemSectionId: String?,
            itemId: String,
            feedItem: FeedItem,
            videoURL: String?,
            navFrom: String,
            autoPlay: Boolean,
            isViewVisible: Boolean,
            playbackStartMethod: String
    ) {
        // The item's own page stands in when it has no direct video URL. A path on the server is
        // made a full URL, which the player can open.
        val url = FlapClient.resolveOrNull(videoURL ?: feedItem.sourceURL) ?: return
        val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(url), "video/*")
                .putExtra(EXTRA_SECTION_ID, sectionId)
                .putExtra(EXTRA_ITEM_SECTION_ID, itemSectionId)
                .putExtra(EXTRA_ITEM_ID, itemId)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_AUTO_PLAY, autoPlay)
                .putExtra(EXTRA_VIEW_VISIBLE, isViewVisible)
                .putExtra(EXTRA_PLAYBACK_START_METHOD, playbackStartMethod)
        try {
            activityInstance.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activityInstance, "No app can play this video", Toast.LENGTH_SHORT).show()
        }
    }
}
