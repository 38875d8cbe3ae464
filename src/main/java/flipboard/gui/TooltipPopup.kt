package flipboard.gui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/**
 * A tooltip bubble pointing at a view: its text on a rounded bubble, placed below the anchor, or
 * above it when [orientation] is [ABOVE]. A hint is a smaller, quieter bubble.
 * [show] prepares the bubble, [display] puts it on screen; dismissing it calls onDismiss.
 */
class TooltipPopup(
    private val activity: Activity,
    private val anchorView: View,
    private val orientation: Int,
    backgroundColor: Int,
    text: String,
    isHint: Boolean,
    onDismiss: () -> Unit
) : PopupWindow(activity) {
    private val textView = TextView(activity)
    private var prepared = false

    init {
        val density = activity.resources.displayMetrics.density
        val bubble = GradientDrawable().apply {
            cornerRadius = 8 * density
            // A transparent colour asks for the default bubble: dark, with light text.
            setColor(if (Color.alpha(backgroundColor) == 0) DEFAULT_BUBBLE_COLOR else backgroundColor)
        }
        textView.text = text
        textView.setTextColor(Color.WHITE)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (isHint) 13f else 15f)
        val padding = ((if (isHint) 8 else 12) * density).toInt()
        textView.setPadding(padding, padding, padding, padding)
        textView.background = bubble
        textView.maxWidth = (280 * density).toInt()
        contentView = textView
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The window itself stays transparent around the rounded bubble.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isFocusable = false
        isTouchable = true
        // A tap on the bubble closes it; with outside touches on, so does a tap elsewhere.
        textView.setOnClickListener { dismiss() }
        setOnDismissListener { onDismiss() }
    }

    /**
     * Prepares the bubble for display, with a fade in and out when animated.
     */
    fun show(animated: Boolean) {
        animationStyle = if (animated) android.R.style.Animation_Toast else 0
        textView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        prepared = true
    }

    /**
     * Puts the prepared bubble next to the anchor, centred on it. Nothing is shown when the
     * activity is finishing or the anchor is not in a window.
     */
    fun display() {
        if (!prepared) {
            show(false)
        }
        if (activity.isFinishing || anchorView.windowToken == null || isShowing) {
            return
        }
        val bubbleWidth = textView.measuredWidth
        val bubbleHeight = textView.measuredHeight
        val xOffset = (anchorView.width - bubbleWidth) / 2
        val yOffset = if (orientation == ABOVE) -(anchorView.height + bubbleHeight) else 0
        showAsDropDown(anchorView, xOffset, yOffset, Gravity.START)
    }

    companion object {
        /** The orientation that puts the bubble above its anchor; any other value puts it below. */
        const val ABOVE = 1

        private val DEFAULT_BUBBLE_COLOR = Color.argb(230, 33, 33, 33)
    }
}
