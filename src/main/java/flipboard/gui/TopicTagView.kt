/*
 * Builds the tag's look once, at construction, from the text colour it starts with. That colour
 * outlines the pill, fills it while selected, and colours unselected text; selected text turns
 * white.
 */
package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/**
 * A topic shown as a rounded tag: one line of text in an outlined pill, filled while selected.
 */
class TopicTagView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    init {
        val density = resources.displayMetrics.density
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER
        setPadding((12 * density).toInt(), (6 * density).toInt(), (12 * density).toInt(), (6 * density).toInt())
        val states = arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf())
        // The colour is read before the state list replaces it. A later setTextColor call replaces
        // the text colours but not the outline or the fill.
        val textColor = currentTextColor
        setTextColor(ColorStateList(states, intArrayOf(Color.WHITE, textColor)))
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 100 * density
            // The outline is one pixel per dp, rounded down, and at least one pixel: 1 px at
            // density 0.75, 2 px at density 2.5.
            setStroke(density.toInt().coerceAtLeast(1), textColor)
            color = ColorStateList(states, intArrayOf(textColor, Color.TRANSPARENT))
        }
        // When attributes are given, the text size is left to them.
        if (attrs == null) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
    }
}
