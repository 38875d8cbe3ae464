/*
 * Shows a section's cover item (title, excerpt, image or auto-playing video, attribution, paywall
 * indicator and an actions button) in a custom view group that switches between two arrangements.
 * bind() fills the children from a FeedItem and the chosen Section, and it must run before the
 * first measure pass, because measuring reads the lateinit mainSection. onMeasure picks FULL_BLEED
 * when the view is wider than half the screen and IMAGE_TOP otherwise, restyles the children
 * through setLayout and measures them. onLayout then places the children by the stored
 * layoutStyle. Taps on the actions button open a menu, a sheet or the section, depending on what
 * kind of section it is.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import flipboard.gui.ContextMenu
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBinder
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.section.AttributionSmall
import flipboard.io.TopicRegistry
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AutoPlay
import app.ui.ContextUtils
import flipboard.gui.section.SectionNavigator
import app.rx.EmptySubscriber
import app.R
import app.R.color as ColorRes
import app.R.dimen as DimenRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes
import app.carousel.SectionFetcher
import sheets.SectionOpener
import app.carousel.TopicPickerSheet
import util.ColorCompat
import util.DisplayUtil

class SectionCoverItemView(
    context: Context
) : MarginViewGroup(context), ItemView {

    /**
     * Each child reference is looked up by id in the section_cover_item layout that the init block
     * inflates into this view.
     */
    private val paywallIndicatorView: PaywallIndicatorView by ViewBinder.bindView(this, IdRes.section_cover_paywall_indicator)
    private val titleView: TextView by ViewBinder.bindView(this, IdRes.section_cover_title)
    private val excerptView: FLStaticTextView by ViewBinder.bindView(this, IdRes.section_cover_excerpt)
    private val imageView: FLMediaViewGroup by ViewBinder.bindView(this, IdRes.section_cover_image)
    private val videoView: FLFlippableVideoView by ViewBinder.bindView(this, IdRes.section_cover_video)
    private val videoIconView: ImageView by ViewBinder.bindView(this, IdRes.section_cover_video_icon)
    private val playbackDurationTextView: TextView by ViewBinder.bindView(this, IdRes.section_cover_playback_duration)
    private val smallAttributionView: AttributionSmall by ViewBinder.bindView(this, IdRes.section_cover_attribution)
    private val logoView: View by ViewBinder.bindView(this, IdRes.section_cover_logo)
    private val sectionActionsButton: ImageView by ViewBinder.bindView(this, IdRes.section_cover_actions_button)

    /**
     * Resolves to the video view only when bind made it visible, so measure, layout and the icon
     * check always work on whichever media view is actually shown.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    /**
     * Dimension used as the inset around the image in IMAGE_TOP and as the right and bottom offset
     * of the duration label.
     */
    private val margin: Int by ViewBinder.bindDimen(this, DimenRes.section_cover_margin)

    /**
     * Handed to the image group so that taps and long presses on the images run this view's own
     * click and long-click handling.
     */
    private val onClickListener = View.OnClickListener { performClick() }
    private val onLongClickListener = View.OnLongClickListener { performLongClick() }

    private var useCroppableImages: Boolean = false

    // Hides the play icon when it would cover most of the image or video.
    private fun hideOversizedVideoIcon() {
        if (videoIconView.visibility == View.GONE) return
        val mediaWidth = imageOrVideoView.measuredWidth
        val mediaHeight = imageOrVideoView.measuredHeight
        val iconWidth = videoIconView.measuredWidth
        val iconHeight = videoIconView.measuredHeight
        // Example: with media measured at 300x200 and an icon at 100x170, 170 exceeds 0.8 * 200 =
        // 160, so the icon is hidden. Only bind sets it back to VISIBLE, so it stays hidden until
        // the next bind.
        if (iconWidth > mediaWidth * 0.8F || iconHeight > mediaHeight * 0.8F) {
            videoIconView.visibility = GONE
        }
    }

    fun findChildView(index: Int): View? {
        return null
    }

    /**
     * Overwritten on every measure pass and read by onLayout, so the starting value only matters
     * if layout runs before any measure.
     */
    private var layoutStyle: LayoutStyle = LayoutStyle.IMAGE_TOP
    private lateinit var mainSection: Section

    /**
     * Runs on every measure pass. It switches background, margins, text style, paywall variant and
     * button visibility between the two styles. Because it reads mainSection, a measure before a
     * successful bind fails on the uninitialized lateinit.
     */
    private fun setLayout(layoutStyle: LayoutStyle) {
        this.layoutStyle = layoutStyle
        val isFullWidth = layoutStyle == LayoutStyle.FULL_BLEED

        if (smallAttributionView.visibility != GONE) {
            smallAttributionView.setInverted(isFullWidth)
        }

        val imageOrVideoLayoutParams = (imageOrVideoView.layoutParams as MarginLayoutParams)
        val playbackDurationLayoutParams = (playbackDurationTextView.layoutParams as MarginLayoutParams)
        val paywallIndicatorLayoutParams = (paywallIndicatorView.layoutParams as MarginLayoutParams)

        if (isFullWidth) {
            if (imageOrVideoView.visibility == GONE) {
                // Full-bleed with no visible media gets a solid cover background. With media,
                // gradient overlays go on both the image and the video view, because
                // imageOrVideoView returns only one of them.
                setBackgroundColor(ColorCompat.getColor(context, ColorRes.cover_background))
            } else {
                background = null
                imageView.setMediaViewGroupForeground(ResourcesCompat.getDrawable(resources, ColorRes.image_overlay_gradient, null))
                videoView.foreground = ResourcesCompat.getDrawable(resources, ColorRes.video_overlay_gradient, null)
            }
            imageOrVideoLayoutParams.setMargins(0, 0, 0, 0)
            playbackDurationLayoutParams.setMargins(0, 0, margin, 0)
            paywallIndicatorLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            background = null
            // IMAGE_TOP insets the media on the left, top and right, but not at the bottom, where
            // the title follows.
            imageOrVideoLayoutParams.setMargins(margin, margin, margin, 0)
            playbackDurationLayoutParams.setMargins(0, 0, margin, margin)
            paywallIndicatorLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }

        // The actions button appears only on a home-carousel cover in full-bleed style, and only
        // if the section is editable, is a dynamic feed, or is followed by the user.
        val showSectionActionsDrawable = homeCarouselCover && isFullWidth &&
            (mainSection.isEditable()
                || mainSection.getMeta().getDynamicFeed()
                || FlipboardManager.instance.getUserService().isFollowing(mainSection))
        sectionActionsButton.visibility = if (showSectionActionsDrawable) View.VISIBLE else View.GONE

        paywallIndicatorView.setOverlay(isFullWidth)
        paywallIndicatorView.setUseSmallVariant(!isFullWidth)

        titleView.setTextColor(
            if (isFullWidth)
                ColorCompat.getColor(context, ColorRes.text_inverted)
            else
                ColorCompat.getThemeColor(context, R.attr.text_primary)
        )

        val fbm = FlipboardManager.instance
        titleView.typeface = if (isFullWidth) fbm.getCoverTitleTypeface() else fbm.getItemTitleTypeface()
        val dimenId = if (isFullWidth) DimenRes.title_text_size_large else DimenRes.title_text_size
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(dimenId).toFloat())
        // In IMAGE_TOP this VISIBLE is not final: onMeasure hides the excerpt again whenever media
        // is visible.
        excerptView.visibility = if (isFullWidth) GONE else VISIBLE
    }

    override fun setOnClickListenerAt(index: Int, onClickListener: OnClickListener) {
        findChildView(index)?.setOnClickListener(onClickListener)
    }

    override fun isSwipeEnabled(index: Int): Boolean = false

    override fun isSelectable(): Boolean = false

    override fun getView(): SectionCoverItemView = this

    /**
     * Gates the actions button and the logo. Both are read during measuring, so set this before
     * the view is measured.
     */
    var homeCarouselCover: Boolean = false

    private lateinit var boundItem: FeedItem
    override fun getItem(): FeedItem = boundItem

    /**
     * Reads true only when it was set to true and AutoPlay.isAllowed() also returns true at that
     * moment.
     */
    var allowAutoPlay: Boolean = false
        get() = field && AutoPlay.isAllowed()

    override fun bind(section: Section?, fallbackSection: Section?, feedItem: FeedItem?) {
        // Without a fallback section or an item, nothing is bound, and mainSection may stay
        // uninitialized. mainSection prefers the given section and falls back to fallbackSection.
        if (fallbackSection == null || feedItem == null) return

        mainSection = section ?: fallbackSection
        boundItem = feedItem

        smallAttributionView.visibility = if (smallAttributionView.shouldShow()) VISIBLE else GONE
        smallAttributionView.bind(fallbackSection, feedItem)
        smallAttributionView.setOnClickListener { onAttributionClick(feedItem, fallbackSection) }

        val title = feedItem.getStrippedTitle()
        if (title.isNullOrBlank()) {
            titleView.visibility = GONE
        } else {
            titleView.text = title
            // The storyboard typeface set here can be replaced later, because setLayout assigns
            // the cover or item typeface on every measure.
            if (feedItem.isStoryboardSection()) {
                titleView.typeface = FlipboardManager.instance.getStoryboardTitleTypeface()
            }
            titleView.visibility = VISIBLE
        }

        val strippedExcerptText = feedItem.getStrippedExcerptText()
        if (strippedExcerptText.isNullOrBlank()) {
            excerptView.visibility = GONE
        } else {
            excerptView.setTextWithLanguage(strippedExcerptText, feedItem.getLanguage())
            excerptView.visibility = VISIBLE
        }

        val inlineH264VideoItem = feedItem.getInlineH264VideoItem()
        // The inline video replaces the image only when auto-play is allowed; otherwise the item's
        // image is shown, and the video icon below still marks it as video.
        if (inlineH264VideoItem != null && allowAutoPlay) {
            imageView.visibility = GONE
            videoView.visibility = VISIBLE
            // The clip URL is preferred, and the full H264 URL is used when there is no clip.
            videoView.setVideoUrl(inlineH264VideoItem.getVideoClipURL() ?: inlineH264VideoItem.getH264URL())
            // If either video dimension is 0, the aspect comes from the item's image's original
            // size. If there is no image either, no size is set.
            if (inlineH264VideoItem.getWidth() != 0 && inlineH264VideoItem.getHeight() != 0) {
                videoView.setVideoSize(inlineH264VideoItem.getWidth(), inlineH264VideoItem.getHeight())
            } else {
                feedItem.getAvailableImage()?.let { image ->
                    videoView.setVideoSize(image.getOriginal_width(), image.getOriginal_height())
                }
            }
            videoView.setAutoPlay(allowAutoPlay)
        } else {
            videoView.visibility = GONE
            val image = feedItem.getAvailableImage()
            if (image != null) {
                imageView.visibility = VISIBLE
                // Without croppable images, the list holds just the available image, so the
                // emptiness check only guards the croppable path.
                val croppableImages = if (useCroppableImages) feedItem.getCroppableImages(4) else listOf(image)
                if (croppableImages.isNotEmpty()) {
                    imageView.setImages(croppableImages, onClickListener, onLongClickListener)
                }
            } else {
                imageView.visibility = GONE
            }
        }

        // The icon appears for an inline H264 or YouTube video, or when the item itself is a
        // video, whether or not the video view plays it.
        val inlineVideoItem = feedItem.getInlineH264OrYoutubeVideoItem() ?: if (feedItem.isVideo()) feedItem else null
        if (inlineVideoItem != null) {
            videoIconView.visibility = VISIBLE
            val duration = inlineVideoItem.getDuration()
            // A positive duration of 95 seconds is formatted by DateUtils.formatElapsedTime as
            // "01:35". A null, zero or negative duration yields null for the label.
            val durationString = duration?.takeIf { it > 0 }?.toLong()?.run { DateUtils.formatElapsedTime(this) }
            ColorCompat.setTextOrGone(playbackDurationTextView, durationString)
        } else {
            videoIconView.visibility = GONE
            playbackDurationTextView.visibility = GONE
        }

        when {
            mainSection.isCoverStories() -> {
                sectionActionsButton.setImageResource(DrawableRes.section_action_icon)
                sectionActionsButton.setBackgroundResource(DrawableRes.section_action_background)
            }
            mainSection.isTopic() -> {
                sectionActionsButton.setImageResource(DrawableRes.section_action_icon)
                sectionActionsButton.setBackgroundResource(DrawableRes.section_action_background)
            }
            mainSection.isFollowable() -> {
                if (mainSection.isGroup()) {
                    sectionActionsButton.setImageResource(DrawableRes.overflow_icon)
                    sectionActionsButton.background = null
                } else {
                    sectionActionsButton.setImageResource(DrawableRes.section_action_icon)
                    sectionActionsButton.setBackgroundResource(DrawableRes.section_action_background)
                }
            }
            else -> {
                sectionActionsButton.setImageResource(DrawableRes.overflow_icon)
                sectionActionsButton.background = null
            }
        }
        sectionActionsButton.setOnClickListener { onSectionActionsClick(it) }

        // noFlintAd is true only when neither the item nor its parent group has a flint ad. The
        // paywall indicator needs both this and a paywall.
        val noFlintAd = feedItem.getFlintAd() == null && feedItem.getParentGroup()?.getFlintAd() == null
        paywallIndicatorView.visibility = if (noFlintAd && feedItem.getPaywall()) VISIBLE else GONE
    }

    /**
     * In both styles the media sits at the top, the icon is centered over the media's bounds, and
     * the attribution is pinned to the bottom edge. attributionTop is the height minus the value
     * layoutBottom returns, and full-bleed children stack upward from that line.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val contentLeft = paddingLeft
        val contentTop = paddingTop
        val width = r - l
        val height = b - t
        var top = contentTop + MarginViewGroup.layoutTop(imageOrVideoView, contentTop, contentLeft, width, Gravity.LEFT)
        MarginViewGroup.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)
        val attributionTop = height - MarginViewGroup.layoutBottom(smallAttributionView, height, contentLeft, width, Gravity.LEFT)
        when (layoutStyle) {
            LayoutStyle.FULL_BLEED -> {
                MarginViewGroup.layoutLeft(logoView, contentLeft, contentTop, height, Gravity.TOP)
                MarginViewGroup.layoutRight(sectionActionsButton, width, contentTop, height, Gravity.TOP)
                MarginViewGroup.layoutBottom(titleView, attributionTop, contentLeft, width, Gravity.LEFT)
                MarginViewGroup.layoutBottom(playbackDurationTextView, attributionTop, contentLeft, width, Gravity.RIGHT)
                val titleLayoutParams = titleView.layoutParams as? MarginLayoutParams
                // The indicator is stacked directly above the title, including the title's top
                // margin, so the two do not overlap.
                val indicatorBottom = titleView.top - (titleLayoutParams?.topMargin ?: 0)
                MarginViewGroup.layoutBottom(paywallIndicatorView, indicatorBottom, contentLeft, width, Gravity.LEFT)
            }
            LayoutStyle.IMAGE_TOP -> {
                MarginViewGroup.layoutBottom(playbackDurationTextView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)
                // top advances by the value layoutTop returns for the indicator, so the title
                // starts below it and the excerpt starts at the title's bottom.
                top += MarginViewGroup.layoutTop(paywallIndicatorView, top, contentLeft, width, Gravity.CENTER)
                MarginViewGroup.layoutTop(titleView, top, contentLeft, width, Gravity.LEFT)
                MarginViewGroup.layoutTop(excerptView, titleView.bottom, contentLeft, width, Gravity.LEFT)
            }
        }
    }

    /**
     * The view always takes the full size given by the specs. Example: on a 1080-pixel-wide
     * screen, a width of 600 exceeds 540 and gives FULL_BLEED, while 500 gives IMAGE_TOP.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        setMeasuredDimension(width, height)

        val screenWidth = DisplayUtil.getScreenWidth()
        setLayout(if (width > screenWidth / 2) LayoutStyle.FULL_BLEED else LayoutStyle.IMAGE_TOP)

        // The icon must be measured before the media, because hideOversizedVideoIcon compares
        // their measured sizes.
        measureChildView(videoIconView, widthMeasureSpec, heightMeasureSpec)

        measureChildView(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        val attributionHeight = getMarginHeight(smallAttributionView)
        when (layoutStyle) {
            LayoutStyle.IMAGE_TOP -> {
                logoView.visibility = GONE
                // Passing attributionHeight as height used reserves room at the bottom for the
                // attribution before anything else takes space.
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, attributionHeight)
                var usedHeight = attributionHeight + getMarginHeight(paywallIndicatorView)
                if (imageOrVideoView.visibility == VISIBLE) {
                    // With media, the title is limited to 2 lines and measured before the media,
                    // so the image or video gets whatever height is left. The excerpt is dropped.
                    titleView.maxLines = 2
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                    usedHeight += getMarginHeight(titleView)

                    measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                    hideOversizedVideoIcon()
                    measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)

                    excerptView.visibility = GONE
                } else {
                    // Without media, the excerpt is shown and measured last, taking the height
                    // left after the attribution, indicator and title. The duration label is
                    // hidden.
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                    usedHeight += getMarginHeight(titleView)

                    excerptView.visibility = VISIBLE
                    playbackDurationTextView.visibility = GONE

                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                }
            }
            LayoutStyle.FULL_BLEED -> {
                // The logo is shown only for cover stories on the home carousel.
                logoView.visibility = if (homeCarouselCover && mainSection.isCoverStories()) VISIBLE else GONE
                measureChildView(logoView, widthMeasureSpec, heightMeasureSpec)
                measureChildView(sectionActionsButton, widthMeasureSpec, heightMeasureSpec)
                measureChildView(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)

                // In full-bleed the media is measured with no height used and fills the view, and
                // the other children are overlaid on it.
                measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, 0)
                hideOversizedVideoIcon()
                measureChildView(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                // The title's width is reduced by the duration label's width plus margins, because
                // both are bottom-aligned on the same line, with the title on the left and the
                // label on the right.
                measureChildWithMargins(titleView, widthMeasureSpec, getMarginWidth(playbackDurationTextView), heightMeasureSpec, attributionHeight)
            }
        }
    }

    private fun onAttributionClick(feedItem: FeedItem, section: Section) {
        SectionNavigator.openAttribution(feedItem, section, ContextUtils.findActivity(this), "layout_button", false)
    }

    /**
     * Checks run in order: a dynamic feed gets a one-item menu that follows the section as a
     * topic, a magazine gets its options, a group is opened, and a cover-stories, topic or
     * followable section gets the topic picker. Any other section does nothing.
     */
    private fun onSectionActionsClick(view: View) {
        if (mainSection.getMeta().getDynamicFeed()) {
            val contextMenu = ContextMenu(context, view)
            contextMenu.addItem(StringRes.follow_topic) {
                val topic = mainSection
                val followTopicSingle = TopicRegistry.followTopic(topic)
                // The follow request starts only when subscribed, and the EmptySubscriber discards
                // its result.
                followTopicSingle.subscribe(EmptySubscriber())
            }
            contextMenu.show()
        } else if (mainSection.isMagazine()) {
            val activity = ContextUtils.findActivity(this)
            val userService = FlipboardManager.instance.getUserService()
            val magazine = userService.getMagazine(mainSection.getMeta().getMagazineTarget())
            SectionFetcher.showMagazineOptions(activity, mainSection, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
        } else if (mainSection.isGroup()) {
            val activity = ContextUtils.findActivity(this)
            SectionOpener.open(activity, mainSection, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (mainSection.isCoverStories() || mainSection.isTopic() || mainSection.isFollowable()) {
            TopicPickerSheet.show(ContextUtils.findActivity(this), mainSection, UsageEvent.MethodEventData.cover, "home_carousel")
        }
    }

    /**
     * Chosen in onMeasure by width relative to the screen and read by setLayout and onLayout.
     */
    enum class LayoutStyle {
        IMAGE_TOP,
        FULL_BLEED,
    }

    init {
        // Inflating here adds the child views that the id-bound properties above refer to.
        View.inflate(context, LayoutRes.section_cover_item, this)
    }

}
