/*
 * Builds a row of three tinted icon buttons at the end of the line and wires them to one feed item
 * and its section. bind() must run for each item shown, since it sets which buttons show and
 * replaces their click handlers. Flip and share clicks go through open() to
 * SectionActions.openItem, while overflow opens the item's menu. setInverted recolours all three
 * buttons together.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The row of actions under an item: flip into a magazine (action 0), share (1) and the overflow
 * menu (2). A host may give action 0 its own click listener through getActionView(0).
 */
class ItemActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val flipButton = actionButton(R.drawable.flip_24)
    private val shareButton = actionButton(R.drawable.ic_share)
    private val overflowButton = actionButton(R.drawable.overflow_icon)
    private val actions = listOf(flipButton, shareButton, overflowButton)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        actions.forEach { addView(it) }
        // The actions list is already filled here, because Kotlin runs property initializers
        // before this block, so this starts every button with the grey tint.
        setInverted(false)
    }

    private fun actionButton(iconRes: Int): ImageView = ImageView(context).apply {
        // A 44 dp square with a quarter of it as padding. For example, at density 2.0 the size is
        // 88 px, the padding is 22 px, and the icon gets the middle 44 px.
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44f, resources.displayMetrics).toInt()
        val padding = size / 4
        layoutParams = LayoutParams(size, size)
        setPadding(padding, padding, padding, padding)
        setImageResource(iconRes)
        isClickable = true
    }

    fun bind(section: Section, item: FeedItem) {
        // Matches openItem's flip rule, which also needs canShareLink.
        flipButton.visibility = if (item.canShareLink) VISIBLE else GONE
        shareButton.visibility = if (item.canShare || item.canShareLink) VISIBLE else GONE
        // Only flip or only share is enabled, so openItem has at most one action and runs it at
        // once, without a menu.
        flipButton.setOnClickListener { open(it, section, item, flip = true) }
        shareButton.setOnClickListener { open(it, section, item, flip = false) }
        overflowButton.setOnClickListener { view ->
            SectionActions.showOverflowMenu(SectionNavigator.findActivity(view.context), view, feedItem = item, section = section, isShareSheetAction = false)
        }
    }

    private fun open(view: View, section: Section, item: FeedItem, flip: Boolean) {
        // With no FlipboardActivity behind the view, the click does nothing.
        val activity = SectionNavigator.findActivity(view.context) ?: return
        SectionActions.openItem(activity, view, item, section, showFlip = flip, showShare = !flip, showLike = false)
    }

    /** White icons over an image or dark background, grey ones otherwise. */
    fun setInverted(inverted: Boolean) {
        val color = if (inverted) Color.WHITE else ContextCompat.getColor(context, R.color.gray_dark)
        actions.forEach { it.setColorFilter(color) }
    }

    /** The action at index (0 flip, 1 share, 2 overflow), or null. */
    fun getActionView(index: Int): View? = actions.getOrNull(index)
}
