/*
 * Builds the video list's rows in code, one holder per row type: a tappable video row with
 * preview, title and source, a header line, a fixed no-more-videos message and a block for the
 * current video. Small helpers turn dp into pixels, make styled text views and give every row
 * full-width, wrap-content params. The binds that read their row cast it to the one type they
 * expect, so the adapter must match holders to rows by view type.
 */
package app.content

import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ActionHandler
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.util.ImageLoader

/**
 * The view holders of the video list, one per row type; their views are built in code.
 */

private fun ViewGroup.dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

/**
 * A maxLines of 0 leaves TextView's own line limit untouched; any positive value also ends cut
 * text with an ellipsis.
 */
private fun ViewGroup.textView(sizeSp: Float, bold: Boolean = false, maxLines: Int = 0): TextView =
        TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            // The view's current typeface is passed so only the bold style is added to it.
            if (bold) setTypeface(typeface, Typeface.BOLD)
            if (maxLines > 0) {
                this.maxLines = maxLines
                ellipsize = TextUtils.TruncateAt.END
            }
        }

/**
 * Rows sit directly in the RecyclerView, so they need its layout params.
 */
private fun rowLayoutParams() = RecyclerView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

/**
 * A playable video: its preview image, title and source; a tap hands the video to [onClickVideo].
 */
class VideoItemViewHolder(parent: ViewGroup, private val onClickVideo: (ValidItem<FeedItem>) -> Unit) :
        ItemViewHolder(LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = rowLayoutParams()
        }) {
    private val row = itemView as LinearLayout
    private val previewView = ImageView(parent.context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
    }
    private val titleView = parent.textView(16f, bold = true, maxLines = 2)
    private val sourceView = parent.textView(12f, maxLines = 1)

    init {
        // dp rounds to the nearest pixel: 12 dp at density 1.5 is 18 + 0.5 = 18.5, truncated to 18
        // px.
        val padding = parent.dp(12)
        row.setPadding(padding, padding, padding, padding)
        row.addView(previewView, LinearLayout.LayoutParams(parent.dp(120), parent.dp(68)))
        val texts = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, 0, 0, 0)
            addView(titleView)
            addView(sourceView)
        }
        // Width 0 with weight 1 lets the text column take all the width left beside the 120 by 68
        // dp preview.
        row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    override fun bind(item: VideoListRow) {
        // A row of another type fails this cast with a ClassCastException.
        val video = (item as VideoListItem).item
        val feedItem = video.legacyItem
        titleView.text = feedItem.getStrippedTitle() ?: feedItem.title
        sourceView.text = video.sourceDomain
        sourceView.visibility = if (video.sourceDomain.isNullOrEmpty()) ViewGroup.GONE else ViewGroup.VISIBLE
        // Cleared first so a recycled row never keeps the previous video's image while loading or
        // when this item has none.
        previewView.setImageDrawable(null)
        feedItem.getAvailableImage()?.let { ImageLoader.with(itemView.context).load(it).into(previewView) }
        // Set on each bind so the tap hands over the video now shown, not the one the holder first
        // bound.
        itemView.setOnClickListener { onClickVideo(video) }
    }
}

/**
 * The title line above the videos.
 */
class HeaderViewHolder(parent: ViewGroup) : ItemViewHolder(parent.textView(14f, bold = true).apply {
    layoutParams = rowLayoutParams()
    val padding = parent.dp(12)
    /**
     * The bottom padding is half the others, in whole pixels: 18 px becomes 9.
     */
    setPadding(padding, padding, padding, padding / 2)
}) {
    override fun bind(item: VideoListRow) {
        (itemView as TextView).text = (item as HeaderItem).title
    }
}

/**
 * Says that the section has no more videos to play.
 */
class NoMoreVideosViewHolder(parent: ViewGroup) : ItemViewHolder(parent.textView(14f).apply {
    layoutParams = rowLayoutParams()
    gravity = Gravity.CENTER
    val padding = parent.dp(24)
    setPadding(padding, padding, padding, padding)
}) {
    override fun bind(item: VideoListRow) {
        (itemView as TextView).text = NO_MORE_VIDEOS
    }

    companion object {
        /**
         * A fixed English string, not a string resource.
         */
        const val NO_MORE_VIDEOS = "No more videos"
    }
}

/**
 * The video being watched: its title, author and excerpt; a tap opens the item itself.
 */
class VideoInfoViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) :
        ItemViewHolder(LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = rowLayoutParams()
        }) {
    private val titleView = parent.textView(20f, bold = true, maxLines = 3)
    private val authorView = parent.textView(13f, maxLines = 1)
    private val excerptView = parent.textView(14f, maxLines = 4)

    init {
        val padding = parent.dp(16)
        (itemView as LinearLayout).apply {
            setPadding(padding, padding, padding, padding)
            addView(titleView)
            addView(authorView)
            addView(excerptView)
        }
    }

    override fun bind(item: VideoListRow) {
        // Expects a CurrentVideoItem row; any other row fails the cast.
        val videoItem = (item as CurrentVideoItem).videoItem
        val feedItem = videoItem.legacyItem
        titleView.text = feedItem.getStrippedTitle() ?: feedItem.title
        authorView.showOrHide(feedItem.authorDisplayName)
        excerptView.showOrHide(feedItem.strippedExcerptText)
        itemView.setOnClickListener { actionHandler.openItem(videoItem, it, "video_info") }
    }

    private fun TextView.showOrHide(text: CharSequence?) {
        this.text = text
        // Blank text (only spaces) hides the view too, while the video row's source line hides
        // only on null or empty.
        visibility = if (text.isNullOrBlank()) ViewGroup.GONE else ViewGroup.VISIBLE
    }
}
