package app.feed.card

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import app.R
import app.ui.ActionHandler
import app.ui.VideoLauncher
import flipboard.gui.section.SectionActions
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.model.VideoUrlItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The actions of an item card's parts, each bound to the card's views: the body (a long press
 * opens the item's menu), the footer (the publisher line opens the author) and, for videos, the
 * media (a tap plays the video).
 */

/**
 * The card's body. A card in a group shows its body without the publisher part ([isBodyHidden]);
 * a long press on the card opens the item's overflow menu.
 */
class BodyActions(
        private val section: Section,
        private val view: View,
        private val actionHandler: ActionHandler,
        private val overlay: Boolean
) {
    var isBodyHidden: Boolean = false
        private set

    fun bind(item: FeedItem, isInGroup: Boolean) {
        isBodyHidden = isInGroup
        view.setOnLongClickListener {
            SectionActions.showOverflowMenu(actionHandler.activity, view, item, section, false)
            true
        }
    }
}

/**
 * The card's footer, its publisher line: the author's name in it opens the author's section.
 */
class FooterActions(view: View, private val actionHandler: ActionHandler) {
    private val publisherName: TextView? = view.findViewById(R.id.package_item_generic_publisher_name)

    fun bind(item: ValidItem<FeedItem>) {
        // The author's name is a link span (PackageTitleProvider); it reacts to taps only with a
        // link movement method.
        publisherName?.movementMethod = LinkMovementMethod.getInstance()
    }
}

/**
 * The media of a video card: a tap on the image plays the video instead of opening the item.
 * Other items leave the media to the card's own click.
 */
class VideoItemActions(
        view: View,
        private val actionHandler: ActionHandler,
        private val autoPlay: Boolean,
        private val overlay: Boolean
) {
    private val mediaViews: List<View> = listOfNotNull(
            view.findViewById(R.id.package_item_generic_image),
            view.findViewById(R.id.package_item_generic_image_group),
            view.findViewById(R.id.package_item_generic_image_frame)
    )

    fun bind(item: GenericItem) {
        val video = item.item as? VideoItem<FeedItem>
        for (media in mediaViews) {
            if (video == null) {
                media.setOnClickListener(null)
                media.isClickable = false
            } else {
                media.setOnClickListener { play(video) }
            }
        }
    }

    private fun play(video: VideoItem<FeedItem>) {
        val section = actionHandler.section
        VideoLauncher.playVideo(
                activityInstance = actionHandler.activity,
                sectionId = section.remoteId,
                itemSectionId = video.legacyItem.getSectionID(),
                itemId = video.id,
                feedItem = video.legacyItem,
                videoURL = (video as? VideoUrlItem<FeedItem>)?.videoUrl ?: video.legacyItem.getVideoUrl(),
                navFrom = actionHandler.referringUsageId,
                autoPlay = autoPlay,
                isViewVisible = true,
                playbackStartMethod = UsageEvent.PlaybackStartMethodData.item.name
        )
    }
}
