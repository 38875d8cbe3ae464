package flipboard.gui

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A card's bar of title, description and up to two buttons (secondary, then primary at the end).
 * The buttons start hidden; the primary one can show a loading label with a spinner.
 */
class ActionBar(context: Context) : LinearLayout(context) {
    val titleTextView: TextView
    val descriptionTextView: TextView
    val actionButtonPrimary: ActionButton
    val actionButtonSecondary: ActionButton

    init {
        orientation = VERTICAL
        val padding = dp(16)
        setPadding(padding, padding, padding, padding)

        titleTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTypeface(typeface, Typeface.BOLD)
        }
        addView(titleTextView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        descriptionTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        addView(descriptionTextView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(4)
        })

        val buttonRow = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        actionButtonSecondary = ActionButton(context).apply { visibility = GONE }
        actionButtonPrimary = ActionButton(context).apply { visibility = GONE }
        buttonRow.addView(actionButtonSecondary, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        buttonRow.addView(actionButtonPrimary, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(8)
        })
        addView(buttonRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
        })
    }

    private fun dp(value: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    /**
     * A bar button: while loading it shows the loading text next to a spinner and can't be
     * clicked; hideLoading brings its label back.
     */
    class ActionButton(context: Context) : IconButton(context) {
        fun showLoading(text: String) = showProgress(text)

        fun hideLoading() = hideProgress()
    }
}
