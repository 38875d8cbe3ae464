/*
 * Shows one feed item as a card: a title, an excerpt with an optional prefix, images with an
 * attribution line, an attribution row, and flip and overflow buttons. bind copies the item's data
 * into the child views and stores the item. onMeasure then picks one of six ImageLayout
 * arrangements from the content size, the image's original dimensions and the mustFullBleed and
 * oneUp flags. It also sets margins, colors and tints and measures the children. onLayout
 * positions the children using the same imageLayout, so each layout pass depends on the preceding
 * measure. bind must run before the first measure, because onMeasure reads the lateinit feedItem
 * through getItem().
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import util.ColorCompat
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBinder
import flipboard.gui.applyMargins
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.SectionActions
import flipboard.gui.section.SectionFormatter
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.MagazineUtil
import app.ui.findActivity
import app.R
import app.R.color as ColorRes
import app.R.dimen as DimenRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import kotlin.math.max

/**
 * Card implementation of ItemView. Its children come from the layout inflated in init and are
 * reached through ViewBinder delegates keyed by resource id.
 */
class ItemCardView(context: Context) : MarginViewGroup(context), ItemView {
    private val excerptTextView: FLStaticTextView by ViewBinder.bindView<ItemCardView, FLStaticTextView>(this, IdRes.M7)
    private val imageView: FLMediaViewGroup by ViewBinder.bindView<ItemCardView, FLMediaViewGroup>(this, IdRes.O7)
    private val imageAttributionTextView: TextView by ViewBinder.bindView<ItemCardView, TextView>(this, IdRes.P7)
    private val titleTextView: TextView by ViewBinder.bindView<ItemCardView, TextView>(this, IdRes.R7)
    private val buttonsContainerView: ViewGroup by ViewBinder.bindView<ItemCardView, ViewGroup>(this, IdRes.L7)
    private val flipButton: FLChameleonImageView by ViewBinder.bindView<ItemCardView, FLChameleonImageView>(this, IdRes.N7)
    private val overflowButton: FLChameleonImageView by ViewBinder.bindView<ItemCardView, FLChameleonImageView>(this, IdRes.Q7)
    private val attributionView: AttributionTablet by ViewBinder.bindView<ItemCardView, AttributionTablet>(this, IdRes.K7)
    /**
     * Spacing in pixels. It is used as a margin between children, and it is subtracted before
     * content width is split into two columns with (contentWidth - gap) / 2.
     */
    private val gap: Int by ViewBinder.bindDimen<ItemCardView>(this, DimenRes.O)
    /**
     * Resolved once from a theme attribute at construction and used for every arrangement except
     * FULL_BLEED, which uses colorTitleInverted because the title sits over the image there.
     */
    private val titleColor: Int = ColorCompat.resolveColor(context, R.attr.m)
    private val colorTitleInverted: Int by ViewBinder.bindColor<ItemCardView>(this, ColorRes.S)
    /**
     * Only read by isFullBleed and onMeasure. When true and the image has positive original
     * dimensions, onMeasure picks FULL_BLEED, or FULL_BLEED_ONE_UP if oneUp is also set. oneUp has
     * no effect otherwise.
     */
    var mustFullBleed: Boolean = false
    var oneUp: Boolean = false

    /**
     * Set only by bind. Reading it through getItem() or onMeasure before the first successful bind
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Written by onMeasure on every pass and read by onLayout, so both always use the same
     * arrangement. It starts as NO_IMAGE.
     */
    private var imageLayout: ImageLayout = ImageLayout.NO_IMAGE

    /**
     * Passed to the image group so that taps and long presses on an image run this card's own
     * click handlers, as if the card itself were pressed.
     */
    private val clickListener = View.OnClickListener { performClick() }
    private val longClickListener = View.OnLongClickListener { performLongClick() }

    /**
     * Assumes each child carries MarginLayoutParams. Any other params type makes the cast throw
     * ClassCastException.
     */
    private fun marginParams(view: View): ViewGroup.MarginLayoutParams =
        view.layoutParams as ViewGroup.MarginLayoutParams

    /**
     * The six arrangements onMeasure can choose. Each has a matching branch in onMeasure and in
     * onLayout.
     */
    private enum class ImageLayout {
        NO_IMAGE,
        FULL_BLEED,
        FULL_BLEED_ONE_UP,
        IMAGE_TOP,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT,
    }

    init {
        LayoutInflater.from(context).inflate(LayoutRes.L1, this)

        val gutter = resources.getDimensionPixelSize(DimenRes.M)
        // The same gutter is used on all four sides. With clipToPadding off, children may draw
        // into the padding, which the full-bleed branches need because they lay the image out from
        // (0, 0) rather than from the padding edge.
        setPadding(gutter, gutter, gutter, gutter)
        clipToPadding = false
    }

    /**
     * Only index 0 resolves to a view in getActionView. Any other index gets no listener and is
     * ignored.
     */
    override fun setClickListener(index: Int, onClickListener: View.OnClickListener) {
        getActionView(index)?.setOnClickListener(onClickListener)
    }

    override fun getItem(): FeedItem = feedItem

    /**
     * Returns early when either section or item is null, leaving the earlier content and stored
     * item in place.
     */
    override fun bind(previous: Section?, section: Section?, feedItem: FeedItem?) {
        if (section == null || feedItem == null) return

        this.feedItem = feedItem

        // The direction comes from the item's language and is applied to the card and both text
        // views, so right-to-left items mirror the start and end gravities used in onLayout.
        val layoutDirection = MagazineUtil.layoutDirectionFor(feedItem.language)
        this.layoutDirection = layoutDirection
        titleTextView.layoutDirection = layoutDirection
        excerptTextView.layoutDirection = layoutDirection

        ColorCompat.applyText(titleTextView, feedItem.strippedTitle)
        // Falls back to the primary item's plain text when no stripped excerpt exists. A blank
        // result hides the excerpt view entirely.
        val excerpt = feedItem.strippedExcerptText ?: feedItem.primaryItem.plainText
        if (!excerpt.isNullOrBlank()) {
            val timestamp = SectionFormatter.getExcerptPrefix(section, feedItem)
            // With prefix P and excerpt E the shown text is "P • E". A blank prefix leaves just E.
            val text = if (timestamp.isNullOrBlank().not()) {
                "$timestamp • $excerpt"
            } else {
                excerpt
            }
            excerptTextView.setText(text, feedItem.language)
            excerptTextView.visibility = View.VISIBLE
        } else {
            excerptTextView.visibility = View.GONE
        }

        val image = feedItem.availableImage
        if (image != null) {
            // Up to 4 croppable images are requested. If none come back, the single available
            // image is shown instead.
            val images = feedItem.getCroppableImages(4)
            imageView.setImages(
                if (images.isEmpty()) listOf(image) else images,
                clickListener, longClickListener
            )
            imageView.visibility = View.VISIBLE
            val attribution = feedItem.imageAttribution
            // The attribution is shown in upper case.
            ColorCompat.applyText(imageAttributionTextView, attribution?.toUpperCase())
        } else {
            // Without an image, both the image group and its attribution are hidden. onMeasure
            // then picks NO_IMAGE because availableImage is null.
            imageView.visibility = View.GONE
            imageAttributionTextView.visibility = View.GONE
        }

        attributionView.setItem(section, feedItem)
        // The flip button is action view 0 (see getActionView) and is shown only when the item's
        // link can be shared.
        flipButton.visibility = if (feedItem.canShareLink) View.VISIBLE else View.GONE
        // A new listener replaces the old one on every bind, so the overflow menu always opens for
        // the most recently bound item and section.
        overflowButton.setOnClickListener { SectionActions.showOverflowMenu(findActivity(), overflowButton, feedItem = feedItem, section = section, isShareSheetAction = true) }
    }

    override fun isFullBleed(): Boolean {
        return mustFullBleed
    }

    /**
     * Each branch stacks children inside the horizontal bounds paddingLeft to r - l -
     * paddingRight, in this view's own coordinates. The value returned by each layoutTop call is
     * added to top as the vertical space that child used.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = paddingTop

        when (imageLayout) {
            // Title and buttons share the first row, and the row advances top by whichever is
            // taller. The attribution goes below that row and the excerpt below the attribution.
            ItemCardView.ImageLayout.NO_IMAGE -> {
                top += max(
                    MarginViewGroup.layoutTop(titleTextView, top, paddingLeft, r - l - paddingRight, Gravity.START),
                    MarginViewGroup.layoutTop(buttonsContainerView, top, paddingLeft, r - l - paddingRight, Gravity.END)
                )
                top += MarginViewGroup.layoutTop(attributionView, top, paddingLeft, r - l - paddingRight, Gravity.CENTER_HORIZONTAL)
                MarginViewGroup.layoutTop(excerptTextView, top, paddingLeft, r - l - paddingRight, Gravity.CENTER_HORIZONTAL)
            }
            // The image is placed at (0, 0) and ignores padding, so it runs to the card's edges.
            // The attribution and buttons sit on the image's bottom edge, and the title sits above
            // the taller of the two. For example, with imageBottom 600, attribution 40 and buttons
            // 56, the title's bottom lands at 544.
            ItemCardView.ImageLayout.FULL_BLEED -> {
                val imageBottom = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageBottom)

                top = imageBottom - max(
                    MarginViewGroup.layoutBottom(attributionView, imageBottom, paddingLeft, r - l - paddingRight, Gravity.START),
                    MarginViewGroup.layoutBottom(buttonsContainerView, imageBottom, paddingLeft, r - l - paddingRight, Gravity.END)
                )
                MarginViewGroup.layoutBottom(titleTextView, top, paddingLeft, r - l - paddingRight, Gravity.START)

                // Below the image the stacking restarts: the image attribution goes at the end
                // side, and the excerpt goes under it.
                top = imageBottom + MarginViewGroup.layoutTop(imageAttributionTextView, imageBottom, paddingLeft, r - l - paddingRight, Gravity.END)
                MarginViewGroup.layoutTop(excerptTextView, top, paddingLeft, r - l - paddingRight, Gravity.CENTER_HORIZONTAL)
            }
            // The image again spans from (0, 0), with the buttons pinned to its bottom end corner.
            // Below the image, the title and attribution fill the start column. The image
            // attribution and excerpt fill the end column, matching the half-width specs measured
            // in onMeasure.
            ItemCardView.ImageLayout.FULL_BLEED_ONE_UP -> {
                val imageBottom = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageBottom)

                MarginViewGroup.layoutBottom(buttonsContainerView, imageBottom, paddingLeft, r - l - paddingRight, Gravity.END)
                top = imageBottom + MarginViewGroup.layoutTop(titleTextView, imageBottom, paddingLeft, r - l - paddingRight, Gravity.START)
                MarginViewGroup.layoutTop(attributionView, top, paddingLeft, r - l - paddingRight, Gravity.START)

                top = imageBottom + MarginViewGroup.layoutTop(imageAttributionTextView, imageBottom, paddingLeft, r - l - paddingRight, Gravity.END)
                MarginViewGroup.layoutTop(excerptTextView, top, paddingLeft, r - l - paddingRight, Gravity.END)
            }
            // Plain top-to-bottom stack: the image and its attribution come first, then a shared
            // title and buttons row, then the attribution and excerpt.
            ItemCardView.ImageLayout.IMAGE_TOP -> {
                top += MarginViewGroup.layoutTop(imageView, top, paddingLeft, r - l - paddingRight, Gravity.CENTER_HORIZONTAL)
                top += MarginViewGroup.layoutTop(imageAttributionTextView, top, paddingLeft, r - l - paddingRight, Gravity.END)

                val titleHeight = MarginViewGroup.layoutTop(titleTextView, top, paddingLeft, r - l - paddingRight, Gravity.START)
                val buttonsHeight = MarginViewGroup.layoutTop(buttonsContainerView, top, paddingLeft, r - l - paddingRight, Gravity.END)
                top += max(titleHeight, buttonsHeight)

                top += MarginViewGroup.layoutTop(attributionView, top, paddingLeft, r - l - paddingRight, Gravity.CENTER_HORIZONTAL)
                MarginViewGroup.layoutTop(excerptTextView, top, paddingLeft, r - l - paddingRight, Gravity.CENTER_HORIZONTAL)
            }
            // The excerpt is placed without advancing top, so the image is laid out at the
            // excerpt's own top on the end side. The excerpt's cutout, set in onMeasure, keeps its
            // text beside the image.
            ItemCardView.ImageLayout.IMAGE_RIGHT -> {
                top += max(
                    MarginViewGroup.layoutTop(titleTextView, top, paddingLeft, r - l - paddingRight, Gravity.START),
                    MarginViewGroup.layoutTop(buttonsContainerView, top, paddingLeft, r - l - paddingRight, Gravity.END)
                )

                top += MarginViewGroup.layoutTop(attributionView, top, paddingLeft, r - l - paddingRight, Gravity.CENTER_HORIZONTAL)
                MarginViewGroup.layoutTop(excerptTextView, top, paddingLeft, r - l - paddingRight, Gravity.CENTER_HORIZONTAL)
                top += MarginViewGroup.layoutTop(imageView, top, paddingLeft, r - l - paddingRight, Gravity.END)
                MarginViewGroup.layoutTop(imageAttributionTextView, top, paddingLeft, r - l - paddingRight, Gravity.END)
            }
            // Title, attribution and excerpt stack on the start side. The image is pinned to the
            // top end, the buttons overlay the image's top end, and the image attribution is
            // bottom-aligned to the content bottom (b - t - paddingBottom).
            ItemCardView.ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                top += MarginViewGroup.layoutTop(titleTextView, top, paddingLeft, r - l - paddingRight, Gravity.START)
                top += MarginViewGroup.layoutTop(attributionView, top, paddingLeft, r - l - paddingRight, Gravity.START)
                MarginViewGroup.layoutTop(excerptTextView, top, paddingLeft, r - l - paddingRight, Gravity.START)

                MarginViewGroup.layoutTop(imageView, paddingTop, paddingLeft, r - l - paddingRight, Gravity.END)
                MarginViewGroup.layoutBottom(imageAttributionTextView, b - t - paddingBottom, paddingLeft, r - l - paddingRight, Gravity.END)
                MarginViewGroup.layoutTop(buttonsContainerView, paddingTop, paddingLeft, r - l - paddingRight, Gravity.END)
            }
            else -> Unit
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the sizes in the specs are used, whatever their mode. setMeasuredDimension at the
        // end reports exactly these sizes.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        val density = resources.displayMetrics.density
        val widthDp = contentWidth / density
        val heightDp = contentHeight / density

        // adjust title font size
        val titleDimen = when {
            // The conditions are checked in order, and the first match wins. A card 280dp wide, or
            // one whose title exceeds 100 characters, gets J0. One 600dp by 400dp with a
            // 40-character title gets F0. Everything else gets H0. The title text here is whatever
            // bind last set.
            widthDp < 300 || heightDp < 271 || titleTextView.text.length > 100 -> DimenRes.J0
            widthDp > 500 && heightDp > 271 && titleTextView.text.length < 60 -> DimenRes.F0
            else -> DimenRes.H0
        }
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleDimen).toFloat())

        val image = getItem().availableImage
        // An image counts only if it exists and has positive original width and height, and only
        // when the content area is non-empty. Otherwise the card lays out as NO_IMAGE.
        imageLayout = if (contentWidth > 0 && contentHeight > 0 && image != null && image.original_width > 0 && image.original_height > 0) {
            if (mustFullBleed) {
                if (oneUp) {
                    ImageLayout.FULL_BLEED_ONE_UP
                } else {
                    ImageLayout.FULL_BLEED
                }
            } else {
                val imageW = image.original_width
                val imageH = image.original_height
                // True when the content's aspect ratio is more than twice the image's. For
                // example, content of 800x300 (ratio 2.67) with a square image gives 2.67 > 2,
                // which selects IMAGE_RIGHT_FULL_HEIGHT unless IMAGE_TOP applies first.
                val horizontal = contentWidth.toFloat() / contentHeight / (imageW.toFloat() / imageH) > 2
                // The height left over once the image is scaled to the full content width. For
                // example, content of 600x900 px with a 1200x800 image scales the image to 400,
                // leaving 500 px. At density 2 that is 250dp, which exceeds 240dp. The image is
                // wider than tall and 1200 > 200, so IMAGE_TOP is chosen.
                val topHeight = contentHeight - imageH * contentWidth / imageW.toFloat()
                if ((topHeight / density > 240.0f) && imageW > imageH && imageW > contentWidth / 3.0f) {
                    ImageLayout.IMAGE_TOP
                } else {
                    if (horizontal) ImageLayout.IMAGE_RIGHT_FULL_HEIGHT else ImageLayout.IMAGE_RIGHT
                }
            }
        } else {
            ImageLayout.NO_IMAGE
        }

        // These three margins are cleared on every pass so that margins set for an earlier
        // arrangement don't carry into the current one. Each branch then sets only the margins it
        // needs.
        marginParams(titleTextView).setMargins(0, 0, 0, 0)
        marginParams(excerptTextView).setMargins(0, 0, 0, 0)
        marginParams(buttonsContainerView).setMargins(0, 0, 0, 0)
        when (imageLayout) {
            // Buttons are measured first so the title's width can exclude them. The excerpt then
            // gets the height left below the taller of title and buttons plus the attribution.
            ItemCardView.ImageLayout.NO_IMAGE -> {
                attributionView.setInverted(false)
                MagazineUtil.updateButtonTint(flipButton, false, false)
                MagazineUtil.updateButtonTint(overflowButton, false, false)
                titleTextView.setTextColor(titleColor)

                marginParams(buttonsContainerView).applyMargins(gap, 0, 0, 0)
                measureWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, MarginViewGroup.getMarginWidth(buttonsContainerView), heightMeasureSpec, 0)

                measureWithMargins(attributionView, widthMeasureSpec, heightMeasureSpec)
                val usedHeight = (max(MarginViewGroup.getMarginHeight(buttonsContainerView), MarginViewGroup.getMarginHeight(titleTextView))
                        + MarginViewGroup.getMarginHeight(attributionView))
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
            }
            // The image is measured at the full view width, not the content width, to match its
            // edge-to-edge placement in onLayout. Its height is capped at 4/5 of the view, so a
            // 1000 px card allows at most 800 px.
            ItemCardView.ImageLayout.FULL_BLEED -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(getContext(), ColorRes.q))
                attributionView.setInverted(true)
                MagazineUtil.updateButtonTint(flipButton, true, false)
                MagazineUtil.updateButtonTint(overflowButton, true, false)
                titleTextView.setTextColor(colorTitleInverted)

                marginParams(excerptTextView).topMargin = gap
                marginParams(buttonsContainerView).applyMargins(gap, 0, 0, gap)
                MarginViewGroup.measureChild(
                    imageView,
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height * 4 / 5, MeasureSpec.AT_MOST)
                )
                measureWithMargins(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)

                // The excerpt may use only the height below the image and its attribution, less
                // the bottom padding.
                var usedHeight = MarginViewGroup.getMarginHeight(imageView) + MarginViewGroup.getMarginHeight(imageAttributionTextView)
                MarginViewGroup.measureChildWithUsed(
                    excerptTextView,
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    0,
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST),
                    usedHeight + paddingBottom
                )

                // The attribution's width excludes the buttons beside it, since onLayout puts both
                // on the image's bottom edge.
                measureWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(attributionView, widthMeasureSpec, MarginViewGroup.getMarginWidth(buttonsContainerView), heightMeasureSpec, 0)

                measureWithMargins(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }
            // Uses two equal columns. With a content width of 1000 and a gap of 20, each column is
            // 490 px wide.
            ItemCardView.ImageLayout.FULL_BLEED_ONE_UP -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(getContext(), ColorRes.q))
                attributionView.setInverted(false)
                MagazineUtil.updateButtonTint(flipButton, true, false)
                MagazineUtil.updateButtonTint(overflowButton, true, false)
                titleTextView.setTextColor(titleColor)

                marginParams(titleTextView).topMargin = gap
                marginParams(excerptTextView).topMargin = gap
                marginParams(buttonsContainerView).bottomMargin = gap
                measureWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                val halfWidthMeasureSpec = MeasureSpec.makeMeasureSpec((contentWidth - gap) / 2, MeasureSpec.EXACTLY)
                MarginViewGroup.measureChild(attributionView, halfWidthMeasureSpec, heightMeasureSpec)
                var usedHeight = MarginViewGroup.getMarginHeight(attributionView)
                MarginViewGroup.measureChildWithUsed(titleTextView, halfWidthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                usedHeight += MarginViewGroup.getMarginHeight(titleTextView)

                // The image is measured after the title and attribution, so its height is limited
                // to what they leave of the view.
                MarginViewGroup.measureChildWithUsed(
                    imageView,
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    0,
                    heightMeasureSpec,
                    usedHeight
                )
                // The end column under the image gets the view height minus the image and the
                // bottom padding. Both the image attribution and the excerpt are measured within
                // it.
                val halfHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height - MarginViewGroup.getMarginHeight(imageView) - paddingBottom, MeasureSpec.AT_MOST)
                MarginViewGroup.measureChild(imageAttributionTextView, halfWidthMeasureSpec, halfHeightMeasureSpec)
                MarginViewGroup.measureChildWithUsed(
                    excerptTextView,
                    halfWidthMeasureSpec,
                    0,
                    halfHeightMeasureSpec,
                    MarginViewGroup.getMarginHeight(imageAttributionTextView)
                )
            }
            // The image fills the content width exactly and is capped at 3/5 of the content
            // height.
            ItemCardView.ImageLayout.IMAGE_TOP -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                MagazineUtil.updateButtonTint(flipButton, false, false)
                MagazineUtil.updateButtonTint(overflowButton, false, false)
                titleTextView.setTextColor(titleColor)

                marginParams(titleTextView).topMargin = gap
                marginParams(buttonsContainerView).applyMargins(gap, gap, 0, 0)

                MarginViewGroup.measureChild(
                    imageView,
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight * 3 / 5, MeasureSpec.AT_MOST)
                )

                measureWithMargins(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)

                var usedHeight = MarginViewGroup.getMarginHeight(imageView) + MarginViewGroup.getMarginHeight(imageAttributionTextView)

                // The attribution is measured against the height the image and its attribution
                // already used. The title then loses width to the buttons sharing its row.
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                usedHeight += MarginViewGroup.getMarginHeight(attributionView)

                measureWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(
                    titleTextView,
                    widthMeasureSpec,
                    MarginViewGroup.getMarginWidth(buttonsContainerView), heightMeasureSpec, usedHeight
                )
                usedHeight += max(MarginViewGroup.getMarginHeight(buttonsContainerView), MarginViewGroup.getMarginHeight(titleTextView))

                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
            }
            // The image box is half the content width, minus the gap, and runs from below the
            // title row to the bottom. The image is then fitted into that box by its aspect ratio.
            ItemCardView.ImageLayout.IMAGE_RIGHT -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                MagazineUtil.updateButtonTint(flipButton, false, false)
                MagazineUtil.updateButtonTint(overflowButton, false, false)
                titleTextView.setTextColor(titleColor)

                marginParams(buttonsContainerView).applyMargins(gap, 0, 0, 0)
                measureWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                measureWithMargins(attributionView, widthMeasureSpec, heightMeasureSpec)
                val usedHeight = MarginViewGroup.getMarginHeight(attributionView)

                measureChildWithMargins(titleTextView, widthMeasureSpec, MarginViewGroup.getMarginWidth(buttonsContainerView), heightMeasureSpec, usedHeight)
                val imageTop = usedHeight + max(MarginViewGroup.getMarginHeight(buttonsContainerView), MarginViewGroup.getMarginHeight(titleTextView))

                var imageWidth = (contentWidth - gap) / 2
                var imageHeight = contentHeight - imageTop
                // The image is non-null here because this arrangement is chosen only when
                // availableImage is non-null.
                val imageAspectRatio = image!!.aspectRatio()
                // Example: a 490x300 box gives a ratio of about 1.63. An aspect of 2 is
                // width-bound, so the height becomes 245. An aspect of 1.5 is height-bound, so the
                // width becomes 450.
                if (imageAspectRatio >= imageWidth / imageHeight.toFloat()) { // rendered width bounds
                    imageHeight = (imageWidth / imageAspectRatio).toInt()
                } else { // rendered height bounds
                    imageWidth = (imageHeight * imageAspectRatio).toInt()
                    // If fitting by height leaves the image narrower than 120 px, the image and
                    // its attribution are hidden. The image stays hidden until a later bind with
                    // an image sets it visible again.
                    if (imageWidth < 120) {
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }

                MarginViewGroup.measureChild(
                    imageView,
                    MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY)
                )
                val imageMarginWidth = MarginViewGroup.getMarginWidth(imageView)
                val imageMarginHeight = MarginViewGroup.getMarginHeight(imageView)
                MarginViewGroup.measureChildWithUsed(
                    imageAttributionTextView,
                    MeasureSpec.makeMeasureSpec(imageMarginWidth, MeasureSpec.AT_MOST),
                    0,
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST),
                    imageTop + imageMarginHeight
                )

                // The cutout gets the width left beside the image and gap, and the height of the
                // image plus its attribution. This matches onLayout, which puts the excerpt and
                // the image at the same top.
                excerptTextView.setCutout(FLStaticTextView.Corner.TOP_RIGHT, contentWidth - (gap + imageMarginWidth), imageMarginHeight + MarginViewGroup.getMarginHeight(imageAttributionTextView))
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, imageTop)
            }
            // The image column is half the content width, minus the gap. The text column on the
            // start side loses the image's width plus the gap.
            ItemCardView.ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(getContext(), ColorRes.q))
                attributionView.setInverted(false)
                MagazineUtil.updateButtonTint(flipButton, true, false)
                MagazineUtil.updateButtonTint(overflowButton, true, false)
                titleTextView.setTextColor(titleColor)
                val imageWidth = (contentWidth - gap) / 2
                marginParams(buttonsContainerView).applyMargins(0, gap, gap, 0)
                measureWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                val imageWidthMeasureSpec = MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.AT_MOST)
                val contentHeightMeasureSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST)
                // The image attribution is measured once first only to reserve its height below
                // the image. It is measured again at the image's actual width once that is known.
                MarginViewGroup.measureChild(imageAttributionTextView, imageWidthMeasureSpec, contentHeightMeasureSpec)
                MarginViewGroup.measureChildWithUsed(
                    imageView,
                    imageWidthMeasureSpec,
                    0,
                    contentHeightMeasureSpec,
                    MarginViewGroup.getMarginHeight(imageAttributionTextView)
                )
                val imageMarginWidth = MarginViewGroup.getMarginWidth(imageView)
                MarginViewGroup.measureChild(
                    imageAttributionTextView,
                    MeasureSpec.makeMeasureSpec(imageMarginWidth, MeasureSpec.AT_MOST),
                    contentHeightMeasureSpec
                )
                val usedWidth = imageMarginWidth + gap
                measureChildWithMargins(attributionView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
                var usedHeight = MarginViewGroup.getMarginHeight(attributionView)
                measureChildWithMargins(titleTextView, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
                usedHeight += MarginViewGroup.getMarginHeight(titleTextView)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, usedWidth, heightMeasureSpec, usedHeight)
            }
        }

        // The card always reports exactly the sizes it was given, and the children are fitted
        // inside them.
        setMeasuredDimension(width, height)
    }

    override fun getView(): ItemCardView {
        return this
    }

    /**
     * No index of this view is a card.
     */
    override fun isCardAt(index: Int): Boolean {
        return false
    }

    /**
     * Only index 0 maps to a view, the flip button. Every other index yields null.
     */
    override fun getActionView(index: Int): View? {
        return when (index) {
            0 -> flipButton
            else -> null
        }
    }

    companion object
}
