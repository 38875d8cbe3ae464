package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.section.CarouselPageView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * One page of a story told over several carousel pages, drawn over the carousel's panning
 * background: page i shows the story's i-th part (its i-th child, or else the title on the first
 * page and the following parts of its text after it). The active page is fully opaque.
 */
class MultiPageItemView(context: Context) : FrameLayout(context), ItemView, CarouselPageView {
    private val titleView = TextView(context)
    private val bodyView = TextView(context)
    private val content = LinearLayout(context)
    private lateinit var item: FeedItem
    private var pageIndex = 0

    init {
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
        content.orientation = LinearLayout.VERTICAL
        content.setPadding(padding, padding, padding, padding)
        listOf(titleView, bodyView).forEach {
            it.setTextColor(Color.WHITE)
            it.setShadowLayer(4f, 0f, 1f, Color.BLACK)
        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        content.addView(titleView)
        content.addView(bodyView)
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        content.alpha = INACTIVE_ALPHA
    }

    /** Keeps the page's content between top and top + height (below the carousel's header). */
    fun setVerticalBounds(top: Int, height: Int) {
        content.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, if (height > 0) height else LayoutParams.MATCH_PARENT).apply {
            topMargin = top
        }
    }

    /** Which page of the story this view shows, from 0. */
    fun setIndex(index: Int) {
        pageIndex = index
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.item = item
        val part = item.items?.getOrNull(pageIndex)
        val (title, body) = when {
            part != null -> part.title to (part.strippedExcerptText ?: part.plainText)
            pageIndex == 0 -> item.title to item.strippedExcerptText
            else -> null to textPart(item, pageIndex)
        }
        titleView.text = title
        titleView.visibility = if (title.isNullOrEmpty()) GONE else VISIBLE
        bodyView.text = body
        bodyView.visibility = if (body.isNullOrEmpty()) GONE else VISIBLE
    }

    /** The story's text cut into the pages after the first, at paragraph breaks. */
    private fun textPart(item: FeedItem, index: Int): String? {
        val paragraphs = (item.plainText ?: item.strippedExcerptText)?.split(Regex("\n\\s*\n"))?.map { it.trim() }
                ?.filter { it.isNotEmpty() } ?: return null
        val pages = (item.multiPageSpan - 1).coerceAtLeast(1)
        val perPage = (paragraphs.size + pages - 1) / pages
        return paragraphs.drop((index - 1) * perPage).take(perPage).joinToString("\n\n").takeIf { it.isNotEmpty() }
    }

    override fun setCarouselPageActive(active: Boolean) {
        content.animate().alpha(if (active) 1f else INACTIVE_ALPHA).setDuration(FADE_MILLIS).start()
    }

    override fun getItem(): FeedItem = item

    override fun getView(): View = this

    private companion object {
        const val INACTIVE_ALPHA = 0.4f
        const val FADE_MILLIS = 250L
    }
}
