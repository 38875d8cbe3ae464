/*
 * Shows a 32dp avatar beside a column holding the name and a smaller detail line for source and
 * time. setItem fills the children from a FeedItem, hides the parts it has nothing for and sets
 * the tap action. setInverted switches both text colours.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.formatTimestamp
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The author line of an item card: the author's avatar, their name, and below it where the item
 * comes from and when. A tap opens the author.
 */
class AttributionTablet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val avatarView = ImageView(context)
    private val nameView = TextView(context)
    private val detailView = TextView(context)
    /**
     * Both colours are read before any change, so setInverted(false) restores them.
     */
    private val defaultNameColor = nameView.currentTextColor
    private val defaultDetailColor = detailView.currentTextColor

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val avatarSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics).toInt()
        addView(avatarView, LayoutParams(avatarSize, avatarSize).apply { marginEnd = avatarSize / 4 })
        nameView.maxLines = 1
        detailView.maxLines = 1
        detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        // Width 0 with weight 1: the column takes all the width left after the avatar and its
        // quarter-size margin.
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(nameView)
            addView(detailView)
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setItem(section: Section, item: FeedItem) {
        val name = item.authorDisplayName ?: item.section?.title
        nameView.text = name
        // The section title counts as the source only when it differs from the name, so it is not
        // shown twice: with no author and section "Tech", the name is "Tech" and the detail holds
        // only the time.
        val source = item.section?.title?.takeIf { it != name }
        val time = if (item.dateCreated > 0) item.dateCreated.formatTimestamp(context, true) else null
        detailView.text = listOfNotNull(source, time).joinToString(" • ")
        // The detail line is GONE when it has neither source nor time, leaving the name alone
        // beside the avatar.
        detailView.visibility = if (detailView.text.isNullOrEmpty()) GONE else VISIBLE
        val avatar = item.authorImage
        if (avatar != null) {
            avatarView.visibility = VISIBLE
            ImageLoader.with(context).avatarStyle().load(avatar).into(avatarView)
        } else {
            avatarView.visibility = GONE
        }
        // The view is hidden only when there is neither a name nor a detail line; otherwise it is
        // made visible again.
        visibility = if (name.isNullOrEmpty() && detailView.visibility == GONE) GONE else VISIBLE
        setOnClickListener { view ->
            SectionNavigator.openAttribution(item, section, SectionNavigator.findActivity(view.context) ?: return@setOnClickListener, "layout", false)
        }
    }

    /** White text over an image, the theme's colours otherwise. */
    fun setInverted(inverted: Boolean) {
        nameView.setTextColor(if (inverted) Color.WHITE else defaultNameColor)
        detailView.setTextColor(if (inverted) Color.WHITE else defaultDetailColor)
    }
}
