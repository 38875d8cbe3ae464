/*
 * Shows a 20dp avatar and one 12sp line of text, filled per FeedItem by bind. bind also records
 * whether there was anything to show, for shouldShow. setInverted only swaps the text colour.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * A one-line attribution under a cover: a small avatar, then "author • time". It hides itself
 * when the item has neither.
 */
class AttributionSmall @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val avatarView = ImageView(context)
    private val textView = TextView(context)
    /**
     * Read at construction, before any colour change, so setInverted(false) can restore it.
     */
    private val defaultTextColor = textView.currentTextColor
    private var hasContent = true

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val avatarSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt()
        addView(avatarView, LayoutParams(avatarSize, avatarSize).apply { marginEnd = avatarSize / 3 })
        textView.maxLines = 1
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /** Whether the last bound item had an attribution to show (true before the first bind). */
    fun shouldShow(): Boolean = hasContent

    fun bind(section: Section, item: FeedItem) {
        // Unlike AttributionPublisher, the author's name comes first and the section title is the
        // fallback.
        val name = item.authorDisplayName ?: item.section?.title
        // dateCreated is in seconds, hence the multiplication by 1000; zero or less means no time.
        // The span is relative to now, abbreviated, with minutes as its smallest unit.
        val time = if (item.dateCreated > 0) {
            DateUtils.getRelativeTimeSpanString(item.dateCreated * 1000, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
        } else {
            null
        }
        // Missing parts are dropped, so the separator appears only when both exist; with only a
        // name, the line is just that name.
        textView.text = listOfNotNull(name, time).joinToString(" • ")
        val avatar = item.authorImage
        if (avatar != null) {
            avatarView.visibility = VISIBLE
            ImageLoader.with(context).avatarStyle().load(avatar).into(avatarView)
        } else {
            avatarView.visibility = GONE
        }
        // With neither a name nor a time, the whole row is set GONE.
        hasContent = name != null || time != null
        if (!hasContent) visibility = GONE
    }

    /** White text over an image, the theme's colour otherwise. */
    fun setInverted(inverted: Boolean) {
        textView.setTextColor(if (inverted) Color.WHITE else defaultTextColor)
    }
}
