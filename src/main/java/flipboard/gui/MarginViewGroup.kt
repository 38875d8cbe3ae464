/*
 * Gives custom view groups margin-aware layout params and static helpers that measure and place
 * one child at a time. Subclasses measure children through the protected methods, which skip GONE
 * children. In onLayout they call the companion's layout helpers and add each returned extent to a
 * running edge to stack the next child. Every helper casts the child's layoutParams to
 * MarginLayoutParams, which the overridden generate and check methods make the default for views
 * added here. The helpers read measuredWidth and measuredHeight, so children must be measured
 * before they are laid out.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * Has no abstract members of its own, but subclasses still have to supply onLayout, which
 * ViewGroup leaves abstract.
 */
abstract class MarginViewGroup : ViewGroup {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Any params that are not MarginLayoutParams, including null, fail this check, and addView
     * then replaces them through generateLayoutParams(p) below.
     */
    override fun checkLayoutParams(p: LayoutParams?) = p is MarginLayoutParams
    /**
     * Children added without params fill the parent in both directions and have zero margins.
     */
    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    /**
     * Reads layout_width, layout_height and the layout_margin attributes from XML, which is how
     * inflated children get their margins.
     */
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams = MarginLayoutParams(context, attrs)

    /**
     * ViewGroup's version would measure GONE children and fail on a null child. Skipping both
     * leaves a GONE child's old measured size in place, which does no harm because the companion
     * helpers also return 0 for GONE children.
     */
    override fun measureChildWithMargins(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
        if (child != null && child.visibility != View.GONE) {
            super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
        }
    }

    /**
     * Measures against the full parent specs with nothing marked as used, so only the child's own
     * margins are taken from the available size.
     */
    protected fun measureChildView(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) =
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)

    // Same as measureChildView, under the names some subclasses use.
    protected fun measureWithMargins(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) = measureChildView(child, parentWidthMeasureSpec, parentHeightMeasureSpec)
    protected fun measureMarginChild(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) = measureChildView(child, parentWidthMeasureSpec, parentHeightMeasureSpec)
    protected fun measureChildWithSpecs(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) = measureChildView(child, parentWidthMeasureSpec, parentHeightMeasureSpec)

    /**
     * Only reached for params that failed checkLayoutParams; the new params keep their width and
     * height and start with zero margins.
     */
    protected override fun generateLayoutParams(p: LayoutParams): LayoutParams? {
        return MarginLayoutParams(p)
    }

    // Helpers that place children by their margins and a gravity; the layout ones return the space the child takes
    companion object {
        /**
         * Puts the child's left margin edge at edge and aligns it vertically between top and
         * bottom by gravity. It returns the full margin-box width so the caller can advance edge.
         * Example: edge 10, leftMargin 4, width 50 and rightMargin 6 place the child at 14..64 and
         * return 60. A null or GONE child takes no space and returns 0.
         */
        @JvmStatic
        fun layoutLeft(child: View?, edge: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (child == null || child.visibility == View.GONE) return 0
            val lp = child.layoutParams as MarginLayoutParams
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            val childTop = alignVertically(lp, childHeight, top, bottom, gravity)
            val childLeft = edge + lp.leftMargin
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight)
            return lp.leftMargin + childWidth + lp.rightMargin
        }

        /**
         * Mirrors layoutLeft: edge is the right boundary and the child's right side sits
         * rightMargin inside it. The margin-box width comes back positive, for the caller to
         * subtract. Example: edge 200, rightMargin 6 and width 50 place the child at 144..194.
         */
        @JvmStatic
        fun layoutRight(child: View?, edge: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (child == null || child.visibility == View.GONE) return 0
            val lp = child.layoutParams as MarginLayoutParams
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            val childTop = alignVertically(lp, childHeight, top, bottom, gravity)
            val childLeft = edge - lp.rightMargin
            child.layout(childLeft - childWidth, childTop, childLeft, childTop + childHeight)
            return lp.leftMargin + childWidth + lp.rightMargin
        }

        /**
         * Returns a signed advance, positive left to right and negative right to left, so a caller
         * can always add the result to its running edge.
         */
        fun layoutHorizontal(child: View?, edge: Int, top: Int, bottom: Int, gravity: Int, ltr: Boolean) =
            if (ltr) layoutLeft(child, edge, top, bottom, gravity) else -layoutRight(child, edge, top, bottom, gravity)

        /**
         * Same as layoutHorizontal with the sides swapped, for children stacked from the trailing
         * edge.
         */
        fun layoutHorizontalReversed(child: View?, edge: Int, top: Int, bottom: Int, gravity: Int, ltr: Boolean) =
            if (ltr) -layoutRight(child, edge, top, bottom, gravity) else layoutLeft(child, edge, top, bottom, gravity)

        /**
         * Returns the width the child takes including margins, or 0 when it is null or GONE; it is
         * only meaningful after the child has been measured.
         */
        @JvmStatic
        fun getMarginWidth(child: View?) = if (child != null && child.visibility != View.GONE) {
            val lp = child.layoutParams as MarginLayoutParams
            lp.leftMargin + child.measuredWidth + lp.rightMargin
        } else 0

        /**
         * The vertical counterpart, often used to reserve a child's space before any layout call.
         */
        @JvmStatic
        fun getMarginHeight(child: View?) = if (child != null && child.visibility != View.GONE) {
            val lp = child.layoutParams as MarginLayoutParams
            lp.topMargin + child.measuredHeight + lp.bottomMargin
        } else 0

        /**
         * A static twin of measureChildWithMargins for callers without an instance.
         * getChildMeasureSpec treats the margins plus the space already used as padding. Example:
         * MATCH_PARENT in an EXACTLY 300 spec with margins 10 and 10 and widthUsed 0 is measured
         * EXACTLY 280.
         */
        fun measureWithMargins(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
            if (child == null || child.visibility == View.GONE) return
            val lp = child.layoutParams as MarginLayoutParams
            child.measure(ViewGroup.getChildMeasureSpec(parentWidthMeasureSpec, lp.leftMargin + lp.rightMargin + widthUsed, lp.width),
                          ViewGroup.getChildMeasureSpec(parentHeightMeasureSpec, lp.topMargin + lp.bottomMargin + heightUsed, lp.height))
        }

        /**
         * Passes zero used space; measureChildWithUsed forwards all five arguments unchanged.
         */
        fun measureChild(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) =
            measureWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)

        fun measureChildWithUsed(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) =
            measureWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)

        /**
         * Stacks upward: the child's bottom sits bottomMargin above bottom and the child is
         * aligned horizontally by gravity. The margin-box height is returned for the caller to
         * subtract from bottom. Example: bottom 800, bottomMargin 16 and height 48 place the child
         * at 736..784.
         */
        @JvmStatic
        fun layoutBottom(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int {
            if (child == null || child.visibility == View.GONE) return 0
            val lp = child.layoutParams as MarginLayoutParams
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            val childLeft = alignHorizontally(child, lp, childWidth, left, right, gravity)
            val childBottom = bottom - lp.bottomMargin
            child.layout(childLeft, childBottom - childHeight, childLeft + childWidth, childBottom)
            return lp.topMargin + childHeight + lp.bottomMargin
        }

        /**
         * Stacks downward from top; callers add the returned margin-box height to top to place the
         * next child below this one.
         */
        @JvmStatic
        fun layoutTop(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (child == null || child.visibility == View.GONE) return 0
            val lp = child.layoutParams as MarginLayoutParams
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            val childLeft = alignHorizontally(child, lp, childWidth, left, right, gravity)
            val childTop = top + lp.topMargin
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight)
            return lp.topMargin + childHeight + lp.bottomMargin
        }

        /**
         * layoutChildTop and layoutChildBottom pass their arguments straight through.
         */
        fun layoutChildTop(child: View?, top: Int, left: Int, right: Int, gravity: Int) = layoutTop(child, top, left, right, gravity)

        fun layoutChildBottom(child: View?, bottom: Int, left: Int, right: Int, gravity: Int) = layoutBottom(child, bottom, left, right, gravity)

        /**
         * Resolves START and END against the child's own layout direction first, so START acts as
         * LEFT in LTR and as RIGHT in RTL. Centering splits the space left after both margins.
         * Example: parent 0..300, margins 10 and 20 and width 100 give (300-10-100-20)/2+10 = 95.
         */
        @SuppressLint("RtlHardcoded")
        private fun alignHorizontally(child: View, lp: MarginLayoutParams, childWidth: Int, parentLeft: Int, parentRight: Int, parentGravity: Int): Int {
            val absoluteGravity = Gravity.getAbsoluteGravity(parentGravity, child.layoutDirection)
            // Only the horizontal bits of the resolved gravity count; anything but LEFT or RIGHT
            // centers.
            return when (absoluteGravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.LEFT -> parentLeft + lp.leftMargin
                Gravity.RIGHT -> parentRight - lp.rightMargin - childWidth
                else -> parentLeft + (parentRight - parentLeft - lp.leftMargin - childWidth - lp.rightMargin) / 2 + lp.leftMargin
            }
        }

        /**
         * Uses gravity as given, with no layout-direction step, and anything but TOP or BOTTOM,
         * including no vertical bits, centers within the margin-reduced span.
         */
        private fun alignVertically(lp: MarginLayoutParams, childHeight: Int, parentTop: Int, parentBottom: Int, parentGravity: Int) = when (parentGravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.TOP -> parentTop + lp.topMargin
            Gravity.BOTTOM -> parentBottom - lp.bottomMargin - childHeight
            else -> parentTop + (parentBottom - parentTop - lp.topMargin - childHeight - lp.bottomMargin) / 2 + lp.topMargin
        }

        /**
         * Centers on the bare child size and then shifts by leftMargin and topMargin; right and
         * bottom margins are never subtracted. Example: parent 0..300, width 100 and leftMargin 10
         * give left 110.
         */
        fun layoutCentered(child: View?, parentLeft: Int, parentTop: Int, parentRight: Int, parentBottom: Int) {
            if (child == null || child.visibility == View.GONE) return
            val lp = child.layoutParams as MarginLayoutParams
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            val left = parentLeft + lp.leftMargin + (parentRight - parentLeft - childWidth) / 2
            val top = parentTop + lp.topMargin + (parentBottom - parentTop - childHeight) / 2
            child.layout(left, top, left + childWidth, top + childHeight)
        }
    }
}
