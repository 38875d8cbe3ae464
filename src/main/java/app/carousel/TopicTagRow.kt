/*
 * Builds a horizontal row with a fixed count of inflated topic tag views, separated by fixed-width
 * spaces and padded at both edges. It also computes the screen width left for those tags. The
 * count is checked first, then the padding and orientation are set, the tags are inflated and
 * added, and the available width is derived last.
 */
package app.carousel

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import app.R.dimen as DimenRes
import app.R.layout as LayoutRes
import util.DisplayUtil
import flipboard.gui.TopicTagView

/**
 * Shows a row of [TopicTagView]s.
 */
@SuppressLint("ViewConstructor")
internal class TopicTagRow(context: Context, maxTopicsPerRow: Int) : LinearLayout(context) {
    private val edgePadding = context.resources.getDimensionPixelSize(DimenRes.topic_row_padding)
    private val tagSpacing = context.resources.getDimensionPixelSize(DimenRes.topic_tag_spacing)

    /** The [TopicTagView]s in this row. */
    val topicTagViews: List<TopicTagView>

    /**
     * The max available to be taken up by the [TopicTagView]s (x [maxTopicsPerRow]).
     */
    val totalAvailableWidthForTopicTagViews: Int

    init {
        require(maxTopicsPerRow >= 1) { "maxTopicsPerRow must be >= 1" }

        setPadding(edgePadding, 0, edgePadding, 0)
        orientation = HORIZONTAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)

        // Each tag is inflated with attachToRoot false so it can be added in order by the loop
        // below.
        topicTagViews = List(maxTopicsPerRow) { inflateTopicTagView(this) }

        topicTagViews.forEachIndexed { i, tag ->
            if (i > 0) {
                // A Space goes before every tag except the first, so n tags get n − 1 gaps of
                // tagSpacing.
                addView(Space(context), tagSpacing, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            addView(tag)
        }

        // Based on the screen width, not this row's measured width. For a 1080 px screen, 32 px
        // padding on each side, 3 tags and 16 px spacing, it gives 1080 − 64 − 32 = 984.
        totalAvailableWidthForTopicTagViews =
            DisplayUtil.getScreenWidth() - paddingLeft - paddingRight - (maxTopicsPerRow - 1) * tagSpacing
    }

    /**
     * The cast assumes the layout's root is a TopicTagView.
     */
    private fun inflateTopicTagView(group: ViewGroup) =
        LayoutInflater.from(group.context).inflate(LayoutRes.topic_tag_view, group, false) as TopicTagView
}
