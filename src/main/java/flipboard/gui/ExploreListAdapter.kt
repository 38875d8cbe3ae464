/*
 * Feeds a list with three kinds of row, chosen by item class: CarouselCard rows, ConfigSection
 * rows, and header rows for everything else. Header and section rows reuse convertView when the
 * list hands back one of the matching type. The carousel row is cached in carouselView and
 * returned again for the same card. setItems replaces the list and drops the cached carousel, so
 * the next carousel row is built new.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.item.LoopingViewPager
import flipboard.model.CarouselCard
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.DualBrick
import flipboard.model.TripleBrick
import flipboard.util.ImageLoader

/**
 * The rows of one explore page: subhead headers, a spotlight carousel of sections that scrolls by
 * itself, and section rows (one, two or three section tiles side by side, as their bricks say). A tap
 * on a section goes to onSectionClick with the page's group id.
 */
class ExploreListAdapter(
    private val activity: FlipboardActivity,
    private val onSectionClick: ((groupId: String, section: ConfigSection) -> Unit)?,
    private val groupId: String
) : BaseAdapter() {
    private var items: List<ContentDrawerListItem> = emptyList()

    /**
     * The spotlight carousel, once its row has been shown; null while the page has none.
     */
    var carouselView: LoopingViewPager? = null
        private set

    fun setItems(items: List<ContentDrawerListItem>) {
        this.items = items
        // Dropping the old pager makes carouselRow build a fresh one, even if the new list holds
        // the same card object.
        carouselView = null
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): ContentDrawerListItem = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * This must cover the three TYPE_ constants, which run from 0 to 2 as the adapter contract
     * requires of view types.
     */
    override fun getViewTypeCount(): Int = 3

    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is CarouselCard -> TYPE_CAROUSEL
        is ConfigSection -> TYPE_SECTIONS
        else -> TYPE_HEADER
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Any item that is neither a card nor a section is drawn as a header; one that is not a
        // ContentDrawerListItemHeader gets a null title, giving an empty header row. A convertView
        // of the wrong class casts to null, so a new view is built.
        return when (val item = items[position]) {
            is CarouselCard -> carouselRow(item)
            is ConfigSection -> sectionRow(convertView as? LinearLayout, item)
            else -> headerRow(convertView as? TextView, (item as? ContentDrawerListItemHeader)?.title)
        }
    }

    /**
     * The carousel row is built once per card and kept, so its pager and auto-scroll survive
     * scrolling of the list.
     */
    private fun carouselRow(card: CarouselCard): View {
        // Only one carousel is cached, so a second CarouselCard in the list would replace the
        // cached pager, and the two rows would rebuild each other as they scroll into view.
        carouselView?.let { existing -> if (existing.tag === card) return existing }
        val pager = LoopingViewPager(activity)
        pager.tag = card
        // The row has a fixed height of 200 dp, which is 400 px at density 2.0.
        pager.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp(activity, CAROUSEL_HEIGHT_DP))
        card.sections?.takeIf { it.isNotEmpty() }?.let { pager.setCardSections(it) }
        carouselView = pager
        return pager
    }

    private fun headerRow(convertView: TextView?, title: String?): View {
        val view = convertView ?: TextView(activity).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(activity, 16), dp(activity, 20), dp(activity, 16), dp(activity, 8))
        }
        // Set on every call, since a reused TextView still shows the title of its previous row.
        view.text = title
        return view
    }

    private fun sectionRow(convertView: LinearLayout?, section: ConfigSection): View {
        val row = convertView ?: LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        // A reused row still holds the tiles of its previous section, so they are cleared before
        // the new ones go in.
        row.removeAllViews()
        // A DualBrick yields up to two tiles and a TripleBrick up to three; listOfNotNull drops
        // missing children, so a TripleBrick with no third column draws two tiles.
        val sections = when (val brick = section.brick) {
            is DualBrick -> listOfNotNull(section, brick.childBrick?.section)
            is TripleBrick -> listOfNotNull(section, brick.secondColumn?.section, brick.thirdColumn?.section)
            else -> listOf(section)
        }
        for (cellSection in sections) {
            // Width 0 with weight 1 splits the row evenly: two tiles each take half, and three
            // each take a third.
            row.addView(sectionCell(cellSection), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        return row
    }

    /**
     * A section's tile: its brick image when it has one, then its title.
     */
    private fun sectionCell(section: ConfigSection): View {
        // Tiles are built anew on each bind, with no reuse; the click listener captures this
        // section and the adapter's groupId.
        val cell = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 8))
            setOnClickListener { onSectionClick?.invoke(groupId, section) }
        }
        val imageUrl = section.brick?.imageURL
        if (!imageUrl.isNullOrEmpty()) {
            val imageView = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            cell.addView(imageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, BRICK_HEIGHT_DP)))
            ImageLoader.with(activity).load(imageUrl).into(imageView)
        }
        // The same != false rule applies here: no brick, or a null showTitle, still shows the
        // title.
        if (section.brick?.showTitle != false) {
            val titleView = TextView(activity).apply {
                text = section.title
                gravity = Gravity.CENTER_VERTICAL
                minHeight = dp(activity, 40)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setPadding(dp(activity, 8), 0, dp(activity, 8), 0)
            }
            cell.addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        return cell
    }

    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_CAROUSEL = 1
        const val TYPE_SECTIONS = 2
        const val CAROUSEL_HEIGHT_DP = 200
        const val BRICK_HEIGHT_DP = 96

        /**
         * Truncates to whole pixels, so 16 dp at density 2.625 is 42.
         */
        fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()
    }
}
