/*
 * Lays out an alert sheet's content entirely in code: the title, then the description, then the
 * button row, from top to bottom. The four views are public so the hosting sheet can fill in the
 * text and show, label or click the buttons; nothing here sets text or listeners. The row adds the
 * secondary button before the primary, and its end gravity pushes both to the trailing edge.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton

/**
 * The content of an alert sheet: a title, a description and a row of two buttons (secondary, then
 * primary at the end). The buttons start hidden until the sheet configures them.
 */
class AlertDialogContentView(activity: Activity) : LinearLayout(activity) {
    val titleTextView: TextView
    val descriptionTextView: TextView
    val actionButtonPrimary: ActionButton
    val actionButtonSecondary: ActionButton

    init {
        orientation = VERTICAL
        val padding = dp(24)
        // The bottom padding is smaller (16 dp against 24 dp) because the button row already sits
        // 16 dp below the description.
        setPadding(padding, padding, padding, dp(16))

        titleTextView = TextView(activity).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            setTypeface(typeface, Typeface.BOLD)
        }
        addView(titleTextView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        descriptionTextView = TextView(activity).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        }
        addView(descriptionTextView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8)
        })

        val buttonRow = LinearLayout(activity).apply {
            orientation = HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        // GONE rather than INVISIBLE, so an unused button leaves no gap in the row.
        actionButtonSecondary = ActionButton(activity).apply { visibility = GONE }
        actionButtonPrimary = ActionButton(activity).apply { visibility = GONE }
        buttonRow.addView(actionButtonSecondary, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        buttonRow.addView(actionButtonPrimary, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            // The gap sits on the primary button's start side, so it separates the pair; when the
            // secondary is GONE, the primary still keeps this 8 dp start margin.
            marginStart = dp(8)
        })
        addView(buttonRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(16)
        })
    }

    private fun dp(value: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    /**
     * A sheet button. performAction runs its click as a tap would; updateLabel changes only its
     * text.
     */
    class ActionButton(context: Context) : AppCompatButton(context) {
        fun performAction() {
            performClick()
        }

        fun updateLabel(label: CharSequence) {
            text = label
        }
    }
}
