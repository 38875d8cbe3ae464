package viewholders

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.ActionHandler
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * A magazine tile in a row of magazines (e.g. a storyboard's page box) of [section]: its cover
 * picture, title and, when asked, its curator; a tap opens it.
 */
class MagazineViewHolder private constructor(val section: Section, private val tile: LinearLayout) : RecyclerView.ViewHolder(tile) {
    private val imageView = tile.getChildAt(0) as ImageView
    private val titleView = tile.getChildAt(1) as TextView
    private val authorView = tile.getChildAt(2) as TextView

    /** Shows the magazine item; [showAuthor] adds its curator's name below the title. */
    fun bind(item: ValidItem<FeedItem>, actionHandler: ActionHandler, showAuthor: Boolean, navFrom: String) {
        val magazine = item.legacyItem
        titleView.text = magazine.title
        val author = magazine.authorDisplayName
        authorView.text = author
        authorView.visibility = if (showAuthor && !author.isNullOrBlank()) View.VISIBLE else View.GONE
        imageView.setImageDrawable(null)
        ImageLoader.with(tile.context).load(magazine.availableImage).crop().into(imageView)
        tile.setOnClickListener { actionHandler.openItem(item, tile, navFrom) }
    }

    companion object {
        /** A new tile for the magazines of [section], sized to fit a row in [parent]. */
        @JvmStatic
        fun create(section: Section, parent: ViewGroup): MagazineViewHolder {
            val context = parent.context
            val density = context.resources.displayMetrics.density
            val width = (TILE_WIDTH_DP * density).toInt()
            val padding = (8 * density).toInt()
            val tile = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, padding, padding, padding)
                layoutParams = RecyclerView.LayoutParams(width + 2 * padding, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }, LinearLayout.LayoutParams(width, width))
                addView(TextView(context).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    maxLines = 2
                }, LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(TextView(context).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                    maxLines = 1
                }, LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            return MagazineViewHolder(section, tile)
        }

        private const val TILE_WIDTH_DP = 120
    }
}
