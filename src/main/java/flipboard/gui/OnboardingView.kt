/*
 * Measures and places an onboarding screen by hand. It has a logo band at the top, graphic rows of
 * a square, a double-width rectangle and a bottom area, a continue button pinned to the bottom,
 * and header and subheader text centered in the gap. onMeasure sizes everything from the offered
 * width and height, picks text sizes that fit and sets compactLayout. When the text and button
 * don't fit below a width-sized square, compactLayout hides the graphic. onLayout reads
 * compactLayout and the measured sizes, so it depends on onMeasure having run first.
 */
package flipboard.gui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.R
import util.ColorCompat

class OnboardingView(context: Context) : MarginViewGroup(context) {
    private val backgroundView: View by bindView<View>(R.id.onboarding_background)
    private val secondRowSquareView: View by bindView<View>(R.id.onboarding_second_row_square)
    private val thirdRowRectangleView: View by bindView<View>(R.id.onboarding_third_row_rectangle)
    private val bottomAreaView: View by bindView<View>(R.id.onboarding_bottom_area)
    private val logoView: ImageView by bindView<ImageView>(R.id.onboarding_logo)
    private val headerView: TextView by bindView<TextView>(R.id.onboarding_header)
    private val subheaderView: TextView by bindView<TextView>(R.id.onboarding_subheader)
    val continueButton: IconButton by bindView<IconButton>(R.id.onboarding_continue_button)
    private val textColorForSmallDevices: Int by lazyColor(R.color.onboarding_small_device_text)
    /**
     * Written by onMeasure and read by onLayout to decide whether the graphic rows are placed.
     */
    private var compactLayout = false

    /**
     * Resolved once from the theme and put back on the text whenever the layout is not compact.
     */
    private val defaultTextColor = ColorCompat.getAttrColor(context, R.attr.onboardingTextColor)

    init {
        LayoutInflater.from(context).inflate(R.layout.onboarding_view, this)
    }

    /**
     * left, top, right and bottom are in parent coordinates, so only their differences are used,
     * and children are placed relative to this view.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val availableLeft = paddingLeft
        val availableRight = right - left - paddingRight
        var availableTop = paddingTop

        //
        //  Top-aligned views
        //

        // Background
        layoutTop(backgroundView, availableTop, availableLeft, availableRight, Gravity.CENTER_HORIZONTAL)

        // Logo
        val logoGuideEnd = (availableRight - availableLeft) / 3
        // logoGuideEnd is a third of the available width, and the logo's margin box is centered in
        // that band. Example: width 900 and a logo margin height of 100 give (300-100)/2 = 100
        // below paddingTop.
        val logoHeight = getMarginHeight(logoView)
        val logoCenter = (logoGuideEnd - logoHeight) / 2
        availableTop += logoCenter
        layoutTop(logoView, availableTop, availableLeft, availableRight, Gravity.CENTER_HORIZONTAL)

        // Graphic
        availableTop = paddingTop + logoGuideEnd
        // The graphic rows start at the end of the logo band, not below the logo itself. In
        // compact mode nothing advances, so the text is centered from that band down to the
        // button.
        if (!compactLayout) {
            // Right gravity keeps the square and the wider rectangle below it against the right
            // edge.
            val secondRowHeight = layoutTop(secondRowSquareView, availableTop, availableLeft, availableRight, Gravity.RIGHT)
            availableTop += secondRowHeight
            val thirdRowHeight = layoutTop(thirdRowRectangleView, availableTop, availableLeft, availableRight, Gravity.RIGHT)
            availableTop += thirdRowHeight
            // The bottom area's height is not added to availableTop, so the text is later centered
            // on top of it.
            layoutTop(bottomAreaView, availableTop, availableLeft, availableRight, Gravity.CENTER_HORIZONTAL)
        }

        //
        //  Bottom-aligned views
        //

        // Footer
        val availableBottom = bottom - top - paddingBottom
        // The button's margin height is kept to remove it from the span the text is centered in.
        val buttonHeight = layoutBottom(continueButton, availableBottom, availableLeft, availableRight, Gravity.CENTER_HORIZONTAL)

        //
        //  Center-aligned views
        //

        // Text
        val totalTextHeight = getMarginHeight(headerView) + getMarginHeight(subheaderView)
        // Splits the leftover space evenly above the text. Example: a 500 span, an 80 button and
        // 220 of text leave 200, so the header starts 100 lower. A negative value moves the text
        // upward.
        val availableHeight = availableBottom - availableTop - buttonHeight - totalTextHeight
        val textMargin = availableHeight / 2
        availableTop += textMargin
        val headerHeight = layoutTop(headerView, availableTop, availableLeft, availableRight, Gravity.CENTER_HORIZONTAL)
        availableTop += headerHeight
        layoutTop(subheaderView, availableTop, availableLeft, availableRight, Gravity.CENTER_HORIZONTAL)
    }

    /**
     * Both sizes are taken from the specs whatever their mode, so the view always reports exactly
     * the size it is offered.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        // The button is measured first because its height limits the room left for text.
        measureChildView(continueButton, widthMeasureSpec, heightMeasureSpec)

        val buttonHeight = getMarginHeight(continueButton)
        // The space under a width-sized square; it is negative when the view is wider than it is
        // tall.
        val belowSquareHeight = height - width
        val textAvailableHeight = belowSquareHeight - buttonHeight
        // The loop always runs once. It starts at 46 dp and 18 dp and drops 2 and 1 per try, so
        // after at most 8 tries the smallest sizes measured are 32 and 11.
        var headerTextSize = 46f
        var bodyTextSize = 18f
        var textMaxTries = 8
        var totalTextHeight = 0
        // Shrink the text until it fits or the tries run out
        do {
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerTextSize)
            subheaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bodyTextSize)
            measureChildView(headerView, widthMeasureSpec, heightMeasureSpec)
            measureChildView(subheaderView, widthMeasureSpec, heightMeasureSpec)
            headerTextSize -= 2f
            bodyTextSize--
            textMaxTries--
            totalTextHeight = getMarginHeight(headerView) + getMarginHeight(subheaderView)
        } while (textMaxTries > 0 && totalTextHeight > textAvailableHeight)

        // Compact when even the last sizes tried don't fit with the button in the space below the
        // square.
        compactLayout = belowSquareHeight < totalTextHeight + buttonHeight
        // The same third of the width used for the logo band in onLayout.
        val squareSize = width / 3

        if (compactLayout) {
            secondRowSquareView.visibility = GONE
            thirdRowRectangleView.visibility = GONE
            bottomAreaView.visibility = GONE
            // Compact mode discards the shrunk sizes and remeasures the text at 46 and 18 dp.
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 46f)
            subheaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            measureChildView(headerView, widthMeasureSpec, heightMeasureSpec)
            measureChildView(subheaderView, widthMeasureSpec, heightMeasureSpec)
            headerView.setTextColor(textColorForSmallDevices)
            subheaderView.setTextColor(textColorForSmallDevices)
        } else {
            secondRowSquareView.visibility = VISIBLE
            // Setting layoutParams to fixed pixels before measuring makes getChildMeasureSpec
            // return EXACTLY those sizes, whatever the parent mode.
            secondRowSquareView.layoutParams.width = squareSize
            secondRowSquareView.layoutParams.height = squareSize
            measureChildView(secondRowSquareView, widthMeasureSpec, heightMeasureSpec)

            thirdRowRectangleView.visibility = VISIBLE
            thirdRowRectangleView.layoutParams.width = 2 * squareSize
            thirdRowRectangleView.layoutParams.height = squareSize
            measureChildView(thirdRowRectangleView, widthMeasureSpec, heightMeasureSpec)

            bottomAreaView.visibility = VISIBLE
            bottomAreaView.layoutParams.width = width
            bottomAreaView.layoutParams.height = belowSquareHeight
            measureChildView(bottomAreaView, widthMeasureSpec, heightMeasureSpec)

            headerView.setTextColor(defaultTextColor)
            subheaderView.setTextColor(defaultTextColor)
        }

        backgroundView.layoutParams.width = width
        // The background fills the whole view in compact mode and only the top width-sized square
        // otherwise.
        backgroundView.layoutParams.height = if (compactLayout) height else width
        measureChildView(backgroundView, widthMeasureSpec, heightMeasureSpec)

        // Measured directly with the parent's width spec and an exact height of a ninth of the
        // width, so its margins are not subtracted. Example: width 900 gives a height of 100.
        logoView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(squareSize / 3, MeasureSpec.EXACTLY))

        setMeasuredDimension(width, height)
    }

    companion object
}
