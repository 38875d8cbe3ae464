/*
 * Builds a vertical menu at run time: each addItem call appends a full-width row whose click
 * listener runs the given lambda, so rows appear in the order they were added. addItemRes only
 * resolves a string resource before doing the same.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A vertical list of actions, one tappable row each, for a sheet or dialog to host. A tap runs the
 * row's action.
 */
class ActionMenu @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val rowHeight = dp(48)
    private val rowPadding = dp(16)

    init {
        orientation = VERTICAL
    }

    fun addItem(title: CharSequence, action: () -> Unit) {
        val row = TextView(context).apply {
            text = title
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            minHeight = rowHeight
            setPadding(rowPadding, 0, rowPadding, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            val outValue = TypedValue()
            // The theme may lack selectableItemBackground; then resolveAttribute returns false and
            // the row keeps no background, so taps show no ripple.
            if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
                setBackgroundResource(outValue.resourceId)
            }
            isClickable = true
            setOnClickListener { action() }
        }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun addItemRes(titleResId: Int, action: () -> Unit) = addItem(context.getString(titleResId), action)

    /**
     * Converts dp to whole pixels by truncating, so at density 2.0, dp(48) gives 96.
     */
    private fun dp(value: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
