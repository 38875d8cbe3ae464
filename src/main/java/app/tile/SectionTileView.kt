/*
 * Renders a square tile for a Section, showing its title, a type icon, a thanks banner icon, and
 * either a sign-in prompt or a cover image. On hover it can show an overlay with up to three item
 * titles. Assigning `section` binds the views and sets the spinner right away. Attaching to a
 * window subscribes to the section's events, which toggle the spinner and rebind. The hover
 * overlay is inflated from its stub the first time it is needed and reused after that.
 * `placeholderResId` is only read while binding, so set it before `section` for the placeholder to
 * apply.
 */
package app.tile

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.R
import app.rx.EmptySingleObserver
import app.rx.EmptySubscriber
import app.rx.StreamTransformer
import app.ui.ThanksSectionFilter
import app.ui.bindToLifecycle
import app.ui.hashtagHeader
import app.util.getColorCompat
import app.util.getDrawableCompat
import app.util.observeOnMain
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.ViewBinder
import flipboard.gui.section.SectionFormatter
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class SectionTileView(context: Context) : ConstraintLayout(context) {

    init {
        // Inflates the layout into this view so the ids looked up by the bound properties below
        // exist as children.
        LayoutInflater.from(context).inflate(R.layout.section_tile, this)
    }

    private val titleTextView: TextView by ViewBinder.bindView(this, R.id.tile_title)
    val imageView: FLMediaView by ViewBinder.bindView(this, R.id.tile_image)
    private val subtitleTextView: TextView by ViewBinder.bindView(this, R.id.tile_subtitle)
    private val gradientOverlayView: View by ViewBinder.bindView(this, R.id.tile_gradient_overlay)
    private val iconView: ImageView by ViewBinder.bindView(this, R.id.tile_icon)
    private val spinnerView: ProgressBar by ViewBinder.bindView(this, R.id.tile_spinner)
    private val typeIconView: ImageView by ViewBinder.bindView(this, R.id.tile_type_icon)
    private val hoverViewsStub: ViewStub by ViewBinder.bindView(this, R.id.tile_hover_views_stub)

    /**
     * Setting null only stores it: the views keep showing whatever was bound before.
     */
    var section: Section? = null
        set(value) {
            field = value
            if (value != null) {
                bindSection(value)
                setLoading(value.isLoading())
            }
        }

    /**
     * Drawable resource read by bindSection as the image placeholder, so a change takes effect
     * only on the next bind.
     */
    var placeholderResId: Int = 0

    /**
     * Created on the first qualifying hover and kept, because a ViewStub can be inflated only
     * once.
     */
    private var hoverHolder: HoverViewHolder? = null

    /**
     * The event subscription is tied to this view's lifecycle and delivered on the main thread.
     * Events of a section the tile no longer shows are ignored.
     */
    private fun onSectionEvent(tile: SectionTileView, section: Section, event: Section.Event) {
        if (section !== tile.section) return
        // FetchFinished and FetchError are handled alike: both stop the spinner and rebind so the
        // tile shows the section's current title and cover. Other event types are ignored.
        if (event is Section.Event.FetchStarted) {
            tile.setLoading(true)
        } else if (event is Section.Event.FetchFinished || event is Section.Event.FetchError) {
            tile.setLoading(false)
            tile.bindSection(section)
        }
    }

    private fun showHoverTitles(tile: SectionTileView, hoverViewHolder: HoverViewHolder, section: Section, titles: List<String>) {
        // A visible subtitle (sign-in prompt or cover title) takes precedence, so the overlay is
        // hidden rather than drawn over it.
        if (tile.subtitleTextView.visibility == View.VISIBLE) {
            hoverViewHolder.hide()
        } else if (tile.isHovered && section == tile.section) {
            val rgb = section.coverItem()
                    ?.availableImage
                    ?.dominantColors
                    ?.getOrNull(0)
            // Translucent, darkened version of the cover image's dominant color
            val color = rgb?.let {
                // Each channel is capped at 128 and alpha is 150 of 255; e.g. 0xC08040 gives
                // argb(150, 128, 128, 64). The fallback color is used when there is no cover item,
                // image or dominant color.
                Color.argb(
                        150,
                        (it shr 16 and 0xFF).coerceAtMost(128),
                        (it shr 8 and 0xFF).coerceAtMost(128),
                        (it and 0xFF).coerceAtMost(128)
                )
            } ?: context.getColorCompat(R.color.status_bar_bg)
            hoverViewHolder.showTitles(titles, color)
        }
    }

    private fun titleForItem(item: FeedItem): String {
        // A group uses its first child, falling back to the group itself when its items are null
        // or empty.
        val item = if (item.isGroup) {
            item.items?.getOrElse(0) { item } ?: item
        } else {
            item
        }
        // A missing title becomes "", which the blank-title filter in onHoverChanged then drops.
        return SectionFormatter.getItemTitle(item) ?: ""
    }

    private fun isNonBlankTitle(s: String): Boolean {
        return !s.isBlank()
    }

    /**
     * Showing the spinner hides the type icon, but hiding it does not bring the icon back; only
     * bindSection sets the icon's visibility.
     */
    private fun setLoading(loading: Boolean) {
        spinnerView.visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) {
            typeIconView.visibility = View.GONE
        }
    }

    private fun bindSection(section: Section) {
        // Clears the previous image first, because tiles are rebound and an old cover must not
        // linger while the new one loads.
        imageView.clear()

        val serviceName = section.serviceName()
        val title = section.title()?.let {
            if (section.isHashtag()) it.hashtagHeader() else it
        }
        titleTextView.text = title

        if (ThanksSectionFilter.isThanksSection(section)) {
            iconView.visibility = View.VISIBLE
            iconView.setImageDrawable(context.getDrawableCompat(R.drawable.thanks_section_banner_icon_white))
        } else {
            iconView.visibility = View.GONE
            iconView.setImageDrawable(null)
        }

        // The video check comes first, so a hashtag section with a video icon shows the video
        // icon. Its tint is cleared so the drawable keeps its own colors, while the hashtag icon
        // is tinted gray.
        val type = when {
            section.meta().videoIcon -> {
                typeIconView.imageTintList = null
                R.drawable.ic_video_type
            }
            section.isHashtag() -> {
                typeIconView.imageTintList = ColorStateList.valueOf(typeIconView.context.getColorCompat(R.color.gray_medium))
                R.drawable.ic_hashtag_type
            }
            else -> null
        }
        if (type != null) {
            typeIconView.setImageResource(type)
        }
        typeIconView.visibility = if (type == null) View.GONE else View.VISIBLE

        val serviceManager = FlipboardManager.instance
        // A service that needs sign-in, when the user is not signed in to it, gets a colored
        // background and sign-in text instead of an image.
        if (serviceManager.requiresSignIn(serviceName) && !serviceManager.user().isSignedIn(serviceName)) {
            gradientOverlayView.visibility = View.VISIBLE
            val configService = serviceManager.configServiceFor(section.serviceName())
            setBackgroundColor(configService.tocServiceTileColor?.let {
                // The configured color is a hex string without '#', e.g. "FF0000" becomes
                // "#FF0000".
                Color.parseColor("#$it")
            } ?: context.getColorCompat(R.color.black))

            subtitleTextView.text = configService.tocSignInText()
                    ?: context.getString(R.string.sign_in_to_service)
            subtitleTextView.visibility = View.VISIBLE
        } else {
            // Undoes everything the sign-in branch sets, since the same tile may have been bound
            // to a sign-in section before.
            gradientOverlayView.visibility = View.INVISIBLE
            background = null
            subtitleTextView.text = null
            subtitleTextView.visibility = View.GONE

            val drawable = context.getDrawableCompat(placeholderResId)
            val item = section.coverItem()
            imageView.setDrawable(drawable)

            val briefingImageUrl = section.meta().briefingSectionImageUrl
            // The briefing image wins when the user prefers briefing images and a URL exists.
            // Otherwise the cover item's image is used, and if that is missing, its title is shown
            // as subtitle. With no cover item at all, only the placeholder remains.
            if (serviceManager.user().prefersBriefingImages() && briefingImageUrl != null) {
                ImageLoader.with(context)
                        .loadUrl(briefingImageUrl)
                        .placeholder(drawable)
                        .into(imageView)
                        .bindToLifecycle(this)
                        .doOnNext { onBriefingImageLoaded(this, it) }
                        .subscribe(EmptySubscriber())
            } else if (item != null) {
                val image = item.availableImage
                if (image != null) {
                    ImageLoader.with(context)
                            .loadImage(image)
                            .placeholder(drawable)
                            .into(imageView)
                            .bindToLifecycle(this)
                            .doOnNext { onImageLoaded(this, it) }
                            .subscribe(EmptySubscriber())
                } else {
                    subtitleTextView.text = SectionFormatter.getItemTitle(item)
                    subtitleTextView.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun onBriefingImageLoaded(tile: SectionTileView, view: View) {
        tile.gradientOverlayView.visibility = View.VISIBLE
    }

    private fun onImageLoaded(tile: SectionTileView, view: View) {
        tile.gradientOverlayView.visibility = View.VISIBLE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Copied to a local so the lambda captures this exact section; onSectionEvent compares it
        // with tile.section to drop events after a rebind.
        val section = section
        if (section != null) {
            section.itemEventBus.events()
                    .observeOnMain()
                    .doOnNext { onSectionEvent(this, section, it) }
                    .bindToLifecycle(this)
                    .subscribe(EmptySubscriber())
            // Starts with the spinner off even if a fetch is already running; it only reappears on
            // the next FetchStarted.
            setLoading(false)
            bindSection(section)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Hides the overlay fully so a reattached tile does not come back with a stale overlay.
        hoverHolder?.hide()
    }

    override fun onHoverChanged(hovered: Boolean) {
        super.onHoverChanged(hovered)
        if (hovered) {
            val section = section
            if (section != null && subtitleTextView.visibility != View.VISIBLE) {
                // The stub is inflated only on the first hover; later hovers reuse the stored
                // holder.
                val viewHolder = hoverHolder ?: hoverViewsStub.inflate().let { HoverViewHolder(it).also { hoverHolder = it } }
                // Collects at most as many non-blank titles as there are slots; e.g. titles "",
                // "A", "B", "C", "D" yield [A, B, C]. This subscription is not lifecycle-bound,
                // which is why showHoverTitles rechecks hover state.
                section.itemObservable()
                        .flatMap(StreamTransformer())
                        .map { titleForItem(it) }
                        .filter { isNonBlankTitle(it) }
                        .take(viewHolder.titleViews.size.toLong())
                        .toList()
                        .doOnSuccess { showHoverTitles(this, viewHolder, section, it) }
                        .subscribe(EmptySingleObserver())
            }
        } else {
            // Only fades alpha to 0; the overlay stays VISIBLE until hide() is called.
            hoverHolder?.fadeOut()
        }
    }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        // Enter and exit are consumed and set isHovered, which drives onHoverChanged; every other
        // action goes to the default handling.
        var handled = true
        when (event.action) {
            MotionEvent.ACTION_HOVER_ENTER ->
                isHovered = true
            MotionEvent.ACTION_HOVER_EXIT ->
                isHovered = false
            else -> handled = super.onHoverEvent(event)
        }
        return handled
    }

    // Keeps the tile square: height always equals the measured width
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY))
    }

    private class HoverViewHolder(private val hoverView: View) {
        /**
         * There are three slots, and this array's size caps how many titles onHoverChanged
         * requests.
         */
        val titleViews = arrayOf<FLStaticTextView>(
                hoverView.findViewById(R.id.section_grid_tile_hover_title_1),
                hoverView.findViewById(R.id.section_grid_tile_hover_title_2),
                hoverView.findViewById(R.id.section_grid_tile_hover_title_3))

        fun fadeOut() {
            hoverView.animate().alpha(0f).setDuration(200).withLayer().start()
        }

        /**
         * Extra titles are ignored and unused slots are hidden; e.g. two titles show slots 1 and 2
         * and hide slot 3.
         */
        fun showTitles(titles: List<String>, color: Int) {
            val titleCount = titles.size
            for ((i, v) in titleViews.withIndex()) {
                if (i < titleCount) {
                    v.visibility = View.VISIBLE
                    v.setText(titles[i])
                } else {
                    v.visibility = View.GONE
                }
            }
            hoverView.visibility = View.VISIBLE
            hoverView.setBackgroundColor(color)
            hoverView.animate().alpha(1f).setDuration(200).withLayer().start()
        }

        /**
         * Resets alpha to 0 so the next showTitles fades in from fully transparent.
         */
        fun hide() {
            hoverView.visibility = View.GONE
            hoverView.alpha = 0f
        }
    }
}
