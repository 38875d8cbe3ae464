/*
 * Shows one video feed item as a carousel page on a black background: either a video player or,
 * when autoplay is off, a static preview image with a play button, followed by title, publisher
 * attribution and an action bar at the bottom. bind fills the children and picks autoplay or
 * preview mode, and setCarouselPageActive resumes or pauses playback as the page becomes active or
 * inactive. onMeasure fits the media to the item's aspect ratio in the space left above the action
 * bar and hides title and attribution when they no longer fit. onLayout then centres the media,
 * title and attribution block vertically, and carouselPosition from setPosition shifts the top in
 * both passes.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View.MeasureSpec.getSize
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.util.getColorCompat
import extensions.setTextAndVisibility
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.CarouselPageView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.AutoPlayUtil
import flipboard.util.ImageLoader
import kotlin.math.max
import listeners.ViewVisibilityListener
import app.ui.CrashLogger
import app.R
import app.rx.EmptySubscriber

class VideoItemView(context: Context) : MarginViewGroup(context), CarouselPageView, ItemView, ViewVisibilityListener {
    private val videoView by bindView<FLFlippableVideoView>(R.id.video_item_video_view)
    private val titleTextView by bindView<TextView>(R.id.video_item_title)
    private val publisherAttributionView by bindView<AttributionPublisher>(R.id.video_item_publisher_attribution)
    private val previewImageView by bindView<FLMediaView>(R.id.video_item_preview_image)
    private val progressBar by bindView<ProgressBar>(R.id.video_item_progress_bar)
    private val playButton by bindView<ImageView>(R.id.video_item_play_button)
    private val itemActionBar by bindView<ItemActionBar>(R.id.video_item_action_bar)

    private val itemSpace by bindDimen(R.dimen.item_space)

    private lateinit var item: FeedItem
    private var carouselPosition = 0
    var sectionViewUsageTracker: SectionViewUsageTracker? = null
    /**
     * The stored flag is combined with the global AutoPlayUtil check on every read, so setting it
     * true does not guarantee autoplay and the result can change between bind and later calls.
     */
    var allowAutoPlay = true
        get() = field && AutoPlayUtil.isAutoPlayAllowed()

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.video_item, this)
        // A tap on the play button is forwarded as a click on the whole view, so it reaches
        // whatever click listener the item view has.
        playButton.setOnClickListener { performClick() }
    }

    override fun setActionClickListener(index: Int, listener: OnClickListener) {
        // Only the first action slot is wired; listeners for any other index are ignored.
        if (index == 0) itemActionBar.getActionView(index)?.setOnClickListener(listener)
    }

    override fun setPosition(position: Int): Boolean {
        carouselPosition = position
        return true
    }

    override fun prepareAutoPlay(play: Boolean): Boolean {
        // Items whose parent group is a storyboard never get autoplay enabled here; the return
        // value just echoes play either way.
        val canBePlayer = item.parentGroup?.isStoryBoard != true
        if (canBePlayer && allowAutoPlay) {
            videoView.setAutoPlay(true)
        }
        return play
    }

    override fun getView() = this

    override fun getItem() = item

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        this.item = item
        if (FlipboardManager.instance.isItemSpacingEnabled()) {
            // Equal padding on all four sides comes from item_space only when spacing is enabled;
            // otherwise the existing padding is kept.
            itemSpace.toInt().let { setPadding(it, it, it, it) }
        }

        setBackgroundColor(Color.BLACK)
        titleTextView.setTextAndVisibility(item.title)
        publisherAttributionView.bind(section, item)
        itemActionBar.bind(section, item)
        itemActionBar.setInverted(true)

        val previewImageUrl = item.availableImage
        previewImageView
                .setBackgroundColor(context.getColorCompat(R.color.image_placeholder))
        // With no available image, the preview shows only the placeholder background colour.
        if (previewImageUrl != null) {
            ImageLoader.with(context)
                .placeholder(R.color.image_placeholder)
                .load(previewImageUrl)
                .into(previewImageView)
        }

        // Autoplay mode shows the video and its spinner and hides the preview and play button;
        // preview mode shows the reverse.
        videoView.visibility = if (allowAutoPlay) VISIBLE else GONE
        progressBar.visibility = if (allowAutoPlay) VISIBLE else GONE
        previewImageView.visibility = if (allowAutoPlay) GONE else VISIBLE
        playButton.visibility = if (allowAutoPlay) GONE else VISIBLE
        if (allowAutoPlay) {
            // The clip URL is preferred, with h264URL as fallback; in preview mode no URL is given
            // to the player at all.
            videoView.setVideoUrl(item.getVideoClipURL() ?: item.h264URL)
        }
        videoView.setControlsEnabled(false)
        // The spinner follows the player state: Preparing and Buffering show it, the settled
        // states hide it, and Error is logged as non-fatal without changing the view.
        videoView.videoStateObservable.subscribe(object : EmptySubscriber<FLFlippableVideoView.VideoStateMessage>() {
            override fun onNext(msg: FLFlippableVideoView.VideoStateMessage) {
                when (msg.state) {
                    FLFlippableVideoView.VideoState.Playing,
                    FLFlippableVideoView.VideoState.Paused,
                    FLFlippableVideoView.VideoState.Stopped,
                    FLFlippableVideoView.VideoState.Buffered -> progressBar.visibility = GONE
                    FLFlippableVideoView.VideoState.Preparing,
                    FLFlippableVideoView.VideoState.Buffering -> progressBar.visibility = VISIBLE
                    FLFlippableVideoView.VideoState.Error -> CrashLogger.logNonFatal(IllegalStateException("Error playing video"))
                    else -> {
                    }
                }
            }
        })

    }

    override fun isPageable() = true

    override fun setCarouselPageActive(active: Boolean) {
        videoView.setPageActive(active)
        // When autoplay is disallowed, only the page-active state reaches the player and playback
        // is left alone.
        if (allowAutoPlay) {
            videoView.setAutoPlay(active)
            if (active) {
                videoView.resumePlayback()
            } else {
                videoView.pausePlayback()
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentRight = right - left - paddingRight
        val contentBottom = bottom - top - paddingBottom
        val availableTop = paddingTop + carouselPosition
        // The action bar is laid out against the bottom edge first, and the amount layoutBottom
        // returns is removed from the region the media block is centred in.
        val availableBottom = contentBottom - layoutBottom(itemActionBar, contentBottom, paddingLeft, contentRight, Gravity.CENTER)
        // Both media views are measured to the same size, so the larger of the two is the one
        // height used for the block.
        val mediaHeight = max(getMarginHeight(videoView), getMarginHeight(previewImageView))
        // The title's maxHeight is used rather than its measured height; e.g. availableTop 0,
        // availableBottom 1000 and a block of 600 put topOffset at 200.
        val totalBlockHeight = mediaHeight + titleTextView.maxHeight + getMarginHeight(publisherAttributionView)
        val topOffset = availableTop + (availableBottom - availableTop) / 2 -
                totalBlockHeight / 2
        var y = topOffset
        layoutTop(previewImageView, y, paddingLeft, contentRight, Gravity.CENTER)
        // The preview and the video share one top edge, so they overlap in the same box.
        layoutTop(videoView, topOffset, paddingLeft, contentRight, Gravity.CENTER)
        y += mediaHeight
        // The spinner and play button are centred over the media area, from topOffset down to its
        // bottom edge.
        layoutCentered(progressBar, paddingLeft, topOffset, contentRight, y)
        layoutCentered(playButton, paddingLeft, topOffset, contentRight, y)
        // y advances by what layoutTop returns for the title, so the attribution sits directly
        // below it.
        y += layoutTop(titleTextView, y, paddingLeft, contentRight, Gravity.START)
        layoutTop(publisherAttributionView, y, paddingLeft, contentRight, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val totalWidth = getSize(widthMeasureSpec)
        val totalHeight = getSize(heightMeasureSpec)
        var width = totalWidth - paddingLeft - paddingRight
        val height = totalHeight - paddingTop - paddingBottom
        measureChildView(progressBar, widthMeasureSpec, heightMeasureSpec)
        measureChildView(playButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(itemActionBar, widthMeasureSpec, heightMeasureSpec)

        // topY reserves room for the carousel offset plus the action bar, so the media is sized
        // only in what remains.
        val topY = carouselPosition + getMarginHeight(itemActionBar)
        // A zero width or height falls back to 16:9; e.g. content width 1080 gives a media height
        // of 607.
        var aspectRatio = if (item.width == 0 || item.height == 0) 16.0 / 9.0 else item.width / item.height.toDouble()
        var targetMeasuredHeight = (width / aspectRatio).toInt()
        // E.g. height 500 and topY 100: 607 + 100 exceeds 500, so the media height becomes 400 and
        // the width 16/9 × 400 = 711.
        if (targetMeasuredHeight + topY > height) {
            //fix height and scale the width to keep the aspect ratio
            targetMeasuredHeight = height - topY
            width = (aspectRatio * targetMeasuredHeight).toInt()
        }
        //video item view height
        val videoItemViewHeight = targetMeasuredHeight + topY

        measureChildView(videoView,
                makeMeasureSpec(width, MeasureSpec.EXACTLY),
                makeMeasureSpec(targetMeasuredHeight, MeasureSpec.EXACTLY))
        measureChildView(previewImageView,
                makeMeasureSpec(width, MeasureSpec.EXACTLY),
                makeMeasureSpec(targetMeasuredHeight, MeasureSpec.EXACTLY))

        // Visibility is reset on each measure so that a title hidden by an earlier, tighter pass
        // can reappear.
        titleTextView.visibility = VISIBLE
        publisherAttributionView.visibility = VISIBLE
        //check if it's worth measuring the title et al
        if (videoItemViewHeight < height) {
            measureChildView(titleTextView, widthMeasureSpec, heightMeasureSpec)
            //check if it's still worth including the title
            if (videoItemViewHeight + getMarginHeight(titleTextView) > height) {
                // Dropping the title drops the attribution too, since it is laid out under the
                // title.
                titleTextView.visibility = GONE
                publisherAttributionView.visibility = GONE
            } else {
                measureChildView(publisherAttributionView, widthMeasureSpec, heightMeasureSpec)
                if (videoItemViewHeight + getMarginHeight(titleTextView)
                        + getMarginHeight(publisherAttributionView) > height) {
                    // Only the attribution goes when the title fits but both together do not.
                    publisherAttributionView.visibility = GONE
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
