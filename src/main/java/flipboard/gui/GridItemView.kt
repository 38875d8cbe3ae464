/*
 * Draws a square grid tile with a background image, a title and subtitle, an options icon at the
 * top right, and type and private icons along the bottom right. Child views from the inflated
 * layout are bound by id. bind dispatches a MagazineGridItem to the magazine or section binder,
 * while bindTocSection is a simpler path that hides every icon. Each binder clears the image and
 * resets the texts and icon visibilities it sets, so a recycled tile does not keep the previous
 * item's state. onMeasure forces height to equal width, and onLayout places the children within
 * that square.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import magazinegrid.MagazineGridItem
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes
import hj.StringFormatter
import kotlin.math.max

/**
 * Grid tile showing a [Magazine] or a [TocSection] over a background image.
 */
internal class GridItemView(context: Context) : MarginViewGroup(context) {
    private val backgroundImageView by ViewBinder.bind<FLMediaView>(this, IdRes.grid_item_background)
    val titleTextView by ViewBinder.bind<TextView>(this, IdRes.grid_item_title)
    private val subtitleTextView by ViewBinder.bind<TextView>(this, IdRes.grid_item_subtitle)
    private val typeIconView by ViewBinder.bind<ImageView>(this, IdRes.grid_item_type_icon)
    private val privateIconView by ViewBinder.bind<ImageView>(this, IdRes.grid_item_private_icon)
    private val iconsSpacerView by ViewBinder.bind<View>(this, IdRes.grid_item_icons_spacer)
    private val optionsIconView by ViewBinder.bind<ImageView>(this, IdRes.grid_item_options)
    /**
     * Binds a section item to this tile.
     * @param item the item to display.
     */
    private fun bindSectionItem(item: TocSection, showOptions: Boolean, imageSize: Int) {
        backgroundImageView.clear()
        // The cover comes from the user's own section with the same remote id. If the user has no
        // such section, or it has no cover item, null is passed to load.
        val section = FlipboardManager.instance.user.findSection(item.getRemoteid())
        val image = section?.getCoverItem()?.getAvailableImage()
        ImageLoader.with(context).size(imageSize).load(image).into(backgroundImageView)
        subtitleTextView.setText("")
        titleTextView.setText(item.getTitle())
        privateIconView.setVisibility(VISIBLE)
        // The topic icon shows only for items that have a root topic.
        typeIconView.setVisibility(if (item.getRootTopic() != null) VISIBLE else GONE)
        typeIconView.setImageResource(DrawableRes.ic_topic)
        optionsIconView.setVisibility(if (showOptions) VISIBLE else GONE)
    }

    /**
     * Create a grid item tile to display a  [Magazine].
     *
     * @param magazine the [Magazine] to display
     * @param showDetails if true then this tile will include details about the Magazine like
     * the private icon and the owner name.
     */
    private fun bindMagazine(magazine: Magazine, showDetails: Boolean, showOptions: Boolean, imageSize: Int) {
        backgroundImageView.clear()
        ImageLoader.with(context).size(imageSize).load(magazine.image).into(backgroundImageView)
        // Icons and subtitle are reset first, and only showDetails can turn them back on; the
        // options icon is handled separately at the end.
        privateIconView.setVisibility(View.GONE)
        typeIconView.setVisibility(View.GONE)
        subtitleTextView.setText("")
        titleTextView.setText(magazine.title)
        if (showDetails) {
            privateIconView.setVisibility(if (magazine.isMagazineVisible) View.GONE else View.VISIBLE)
            // The contributor icon and "by" subtitle appear whenever the author's user id differs
            // from the current uid, which includes a null author unless uid is also null. The
            // subtitle becomes null when there is no display name.
            if (magazine.author?.userid != FlipboardManager.instance.user.uid) {
                typeIconView.setImageResource(DrawableRes.ic_contributor)
                typeIconView.setVisibility(View.VISIBLE)
                subtitleTextView.setText(if (magazine.author?.authorDisplayName != null) StringFormatter.format(getResources().getString(StringRes.by_author_format), magazine.author.authorDisplayName) else null)
            }
        }
        optionsIconView.setVisibility(if (showOptions) View.VISIBLE else View.GONE)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Background is centered and stretched.
        val x = paddingLeft
        val y = paddingTop
        val width = right - left - paddingRight
        val height = bottom - top - paddingBottom
        layoutCentered(backgroundImageView, x, y, width, height)

        // Lay out the options icon.
        val iconsSideOptions = width - layoutRight(optionsIconView, width, y, height, Gravity.TOP)

        // Layout title, and subtitle.
        val nextY: Int
        // nextY is the title's top plus what layoutTop returned for it, so the subtitle sits
        // directly below the title.
        nextY = y + layoutTop(titleTextView, y, x, iconsSideOptions, Gravity.START)
        layoutTop(subtitleTextView, nextY, x, width, Gravity.START)
        // The bottom row is placed right to left: spacer, type icon, then private icon, each
        // against the space left by the one before.
        val iconsSideSpacer = width - layoutRight(iconsSpacerView, width, y, height, Gravity.BOTTOM)
        val iconsSideType = iconsSideSpacer - layoutRight(typeIconView, iconsSideSpacer, y, height, Gravity.BOTTOM)
        layoutRight(privateIconView, iconsSideType, y, height, Gravity.BOTTOM)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Use the width we've been given as the height too.
        val widthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(
            widthMeasureSpec
        ), MeasureSpec.EXACTLY)
        // Both specs use the width's size with EXACTLY, so a 300px-wide slot yields a 300×300 tile
        // whatever height was offered.
        val heightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(
            widthMeasureSpec
        ), MeasureSpec.EXACTLY)

        // Measure background views.
        measureChildView(backgroundImageView, widthSpec, heightSpec)
        measureChildView(optionsIconView, widthSpec, heightSpec)

        // Measure title
        measureChildWithMargins(
            titleTextView,
            widthSpec,
            getMarginWidth(optionsIconView),
            heightSpec,
            0
        )
        measureChildView(iconsSpacerView, widthSpec, heightSpec)
        measureChildView(typeIconView, widthSpec, heightSpec)
        measureChildView(privateIconView, widthSpec, heightSpec)

        // Measure subtitle
        val subtitleHeightOffset = getMarginHeight(titleTextView) + max(getMarginHeight(typeIconView), getMarginHeight(privateIconView))
        measureChildWithMargins(subtitleTextView, widthSpec, 0, heightSpec, subtitleHeightOffset)
        // super gets the square specs, not the original ones.
        super.onMeasure(widthSpec, heightSpec)
    }

    fun bind(item: MagazineGridItem, showDetails: Boolean, showOptions: Boolean, imageSize: Int) {
        // Any other MagazineGridItem type leaves the tile unchanged.
        if (item is MagazineGridItem.MagazineItem) {
            bindMagazine(item.magazine, showDetails, showOptions, imageSize)
        } else if (item is MagazineGridItem.TocSectionItem) {
            bindSectionItem(item.tocSection, showOptions, imageSize)
        }
    }

    /**
     * Plain section tile with no options, type or private icons; the image is the section's own
     * image rather than a cover item.
     */
    fun bindTocSection(tocSection: TocSection, imageSize: Int) {
        backgroundImageView.clear()
        ImageLoader.with(context).size(imageSize).load(tocSection.getImage()).into(backgroundImageView)
        subtitleTextView.setText("")
        titleTextView.setText(tocSection.getTitle())
        privateIconView.setVisibility(View.GONE)
        typeIconView.setVisibility(View.GONE)
        optionsIconView.setVisibility(View.GONE)
    }

    init {
        // Inflates grid_item with this view as parent, so the children bound by id exist inside
        // this view group.
        LayoutInflater.from(getContext()).inflate(LayoutRes.grid_item, this)
    }
}
