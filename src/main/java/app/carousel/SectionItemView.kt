/*
 * Lays out a section row with the image at the leading edge and a vertically centered title row
 * over a personalize button beside it. The reorder handle and remove button sit at the trailing
 * edge. Children come from the inflated section_item layout, are reached through binder delegates
 * and are exposed as read-only properties. Fixed-width children are measured first so the text and
 * button get what remains, and positions mirror in right-to-left layouts.
 */
package app.carousel

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBinder
import app.R.color as ColorRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.util.getColorCompat

class SectionItemView(context: Context) : MarginViewGroup(context) {
    private val itemImageRef: ImageView by ViewBinder.bindView(this, IdRes.section_item_image)
    private val titleTextRef: TextView by ViewBinder.bindView(this, IdRes.section_item_title)
    private val titleIconRef: View by ViewBinder.bindView(this, IdRes.section_item_title_icon)
    private val personalizeButtonRef: View by ViewBinder.bindView(this, IdRes.section_item_personalize)
    private val removeButtonRef: ImageView by ViewBinder.bindView(this, IdRes.section_item_remove)
    private val reorderHandleRef: View by ViewBinder.bindView(this, IdRes.section_item_reorder_handle)

    init {
        inflate(context, LayoutRes.section_item, this)
        setBackgroundColor(context.getColorCompat(ColorRes.section_item_background))
    }

    val itemImageView: ImageView
        get() = itemImageRef
    val personalizeButton: View
        get() = personalizeButtonRef
    val removeButton: ImageView
        get() = removeButtonRef
    val reorderHandleView: View
        get() = reorderHandleRef
    val titleIconView: View
        get() = titleIconRef
    val titleTextView: TextView
        get() = titleTextRef

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val h = bottom - top
        val isRTL = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The x cursor starts at the leading edge, which is the right edge in RTL, and each placed
        // child's returned value is added to it.
        var currentLeftX = if (isRTL) w else 0
        currentLeftX += layoutHorizontalReversed(itemImageView, currentLeftX, 0, h, Gravity.CENTER_VERTICAL, isRTL)

        // The name row is as tall as the taller of title and icon.
        val nameHeight = getMarginHeight(titleTextView)
        val nameIconHeight = getMarginHeight(titleIconView)
        val nameAreaHeight = Math.max(nameHeight, nameIconHeight)
        // This is the space left after the title row and personalize button, split half above and
        // half below. Example: with h 100, title 20, icon 30 and button 10, 60 is spare and the
        // button bottom lands at 70.
        val adjustmentBottomY = h - nameAreaHeight - getMarginHeight(personalizeButton)

        val buttonsBottomY = adjustmentBottomY / 2
        val buttonBottomY = h - buttonsBottomY
        // the personalize button sits below the title, so it does not advance the x position
        layoutHorizontalReversed(personalizeButton, currentLeftX, 0, buttonBottomY, Gravity.BOTTOM, isRTL)

        val textBottomY = buttonBottomY - getMarginHeight(personalizeButton)
        // Title and icon are each centered in the row: with the numbers above, the row bottom is
        // 60, the title bottom is 55 and the icon bottom is 60.
        val titleBottomY = textBottomY - ((nameAreaHeight - nameHeight) / 2)
        val iconBottomY = textBottomY - ((nameAreaHeight - nameIconHeight) / 2)
        currentLeftX += layoutHorizontalReversed(titleTextView, currentLeftX, 0, titleBottomY, Gravity.BOTTOM, isRTL)
        layoutHorizontalReversed(titleIconView, currentLeftX, 0, iconBottomY, Gravity.BOTTOM, isRTL)

        val rightSideAnchor = if(isRTL) 0 else w
        // Trailing children are placed from the opposite edge, and the handle's returned value
        // moves the anchor so the remove button sits beside it.
        val removeButtonRight = rightSideAnchor + layoutHorizontal(reorderHandleView, rightSideAnchor, 0, h, Gravity.CENTER_VERTICAL, isRTL)
        layoutHorizontal(removeButton, removeButtonRight, 0, h, Gravity.CENTER_VERTICAL, isRTL)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var width = 0
        var height = 0
        measureMarginChild(itemImageView, widthMeasureSpec, heightMeasureSpec)
        width += getMarginWidth(itemImageView)
        measureMarginChild(removeButton, widthMeasureSpec, heightMeasureSpec)
        width += getMarginWidth(removeButton)
        measureMarginChild(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        width += getMarginWidth(reorderHandleView)
        // Personalize is measured after the three fixed children so their widths count as used.
        // The icon's width is added only afterwards, so it narrows the title but not the button.
        measureChildWithMargins(personalizeButton, widthMeasureSpec, width, heightMeasureSpec, height)
        measureMarginChild(titleIconView, widthMeasureSpec, heightMeasureSpec)
        width += getMarginWidth(titleIconView)
        measureChildWithMargins(titleTextView, widthMeasureSpec, width, heightMeasureSpec, height)
    }
}
