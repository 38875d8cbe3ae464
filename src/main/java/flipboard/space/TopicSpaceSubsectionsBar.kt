package flipboard.space

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import app.quaravan.TopicSectionContainer
import flipboard.model.ValidSectionLink

/**
 * The bar over a topic space: a header with the current subsection's title, a row of subsection
 * tabs that scrolls sideways (the current one in bold with a line under it), and an optional line
 * under the whole bar. Tapping another tab makes it current and reports its link.
 */
class TopicSpaceSubsectionsBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val density = resources.displayMetrics.density
    private val headerView = TextView(context)
    private val tabScroller = HorizontalScrollView(context)
    private val tabRow = LinearLayout(context)
    private val underline = View(context)
    private var links: List<ValidSectionLink> = emptyList()
    private var selectedIndex = -1

    init {
        orientation = VERTICAL
        val padding = dp(16)

        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        headerView.setTypeface(headerView.typeface, Typeface.BOLD)
        headerView.maxLines = 1
        headerView.ellipsize = TextUtils.TruncateAt.END
        headerView.setPadding(padding, padding, padding, 0)
        headerView.visibility = GONE
        addView(headerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        tabRow.orientation = HORIZONTAL
        tabRow.setPadding(dp(8), 0, dp(8), 0)
        tabScroller.isHorizontalScrollBarEnabled = false
        tabScroller.addView(tabRow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(tabScroller, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        underline.setBackgroundColor(Color.argb(31, 0, 0, 0))
        underline.visibility = GONE
        addView(underline, LayoutParams(LayoutParams.MATCH_PARENT, maxOf(1, dp(1))))
    }

    fun setShowUnderline(show: Boolean) {
        underline.visibility = if (show) VISIBLE else GONE
    }

    fun setHeaderViewVisible(visible: Boolean) {
        headerView.visibility = if (visible) VISIBLE else GONE
    }

    fun isHeaderViewVisible(): Boolean = headerView.visibility == VISIBLE

    fun setSubsectionBarVisible(visible: Boolean) {
        tabScroller.visibility = if (visible) VISIBLE else GONE
    }

    fun isSubsectionBarVisible(): Boolean = tabScroller.visibility == VISIBLE

    /**
     * Shows a tab per link, the one with selectedRemoteId current. A tap on another tab makes it
     * current, clears the state saved in stateHolder (the new subsection starts from its top) and
     * then calls onSubsectionClick.
     */
    fun setSubsections(
        links: List<ValidSectionLink>,
        selectedRemoteId: String,
        stateHolder: TopicSectionContainer.StateHolder?,
        onSubsectionClick: (ValidSectionLink) -> Unit
    ) {
        this.links = links
        tabRow.removeAllViews()
        links.forEachIndexed { index, link ->
            val tab = TextView(context).apply {
                text = link.title
                maxLines = 1
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setPadding(dp(8), dp(12), dp(8), dp(12))
                setOnClickListener {
                    if (index != selectedIndex) {
                        select(index)
                        stateHolder?.parcelable = null
                        onSubsectionClick(link)
                    }
                }
            }
            tabRow.addView(tab, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        select(links.indexOfFirst { it.remoteId == selectedRemoteId })
    }

    private fun select(index: Int) {
        selectedIndex = index
        for (i in 0 until tabRow.childCount) {
            val tab = tabRow.getChildAt(i) as TextView
            val selected = i == index
            tab.isSelected = selected
            tab.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
            tab.alpha = if (selected) 1f else 0.6f
            tab.background = if (selected) selectedTabBackground(tab.currentTextColor) else null
        }
        headerView.text = links.getOrNull(index)?.title
        tabRow.getChildAt(index)?.let { tab ->
            tabScroller.post { tabScroller.smoothScrollTo(maxOf(0, tab.left - dp(16)), 0) }
        }
    }

    /**
     * A line under the current tab, in the tab's text colour.
     */
    private fun selectedTabBackground(color: Int): LayerDrawable =
        LayerDrawable(arrayOf<Drawable>(ColorDrawable(color))).apply {
            setLayerGravity(0, Gravity.BOTTOM or Gravity.FILL_HORIZONTAL)
            setLayerHeight(0, dp(2))
        }

    private fun dp(value: Int) = (value * density).toInt()
}
