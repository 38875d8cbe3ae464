package flipboard.gui.board

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.carousel.TopicSuggestionGroup
import flipboard.model.TopicInfo

/**
 * A cloud of topic tags that wrap into rows: the given topics first, then each suggestion group
 * under its header. A tap selects or unselects a topic, and the listener hears the new selection.
 * In search mode the cloud shows the search hint and the search results instead.
 */
class TopicPickerCloud @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    interface OnSelectedTopicsChangedListener {
        /**
         * currentSelectedTopics holds every selected topic by remote id; topicInfo is the topic
         * that was tapped, selected its state now.
         */
        fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo, selected: Boolean)
    }

    private val spacing = (8 * resources.displayMetrics.density).toInt()
    private var maxRowWidth = 0
    private var topicItemLayout = 0
    private var headerItemLayout = 0
    private var searchHintRes = 0

    private var topics: List<TopicInfo> = emptyList()
    private val groups = mutableListOf<TopicSuggestionGroup>()
    private var searchResults: List<TopicInfo> = emptyList()
    private var searchMode = false
    private val selectedTopics = LinkedHashMap<String, TopicInfo>()
    private var listener: OnSelectedTopicsChangedListener? = null

    /**
     * Must come first: the widest a row may be, and the layouts of a topic tag and of a group
     * header (each a TextView at its root).
     */
    fun initialize(width: Int, topicItemLayout: Int, headerItemLayout: Int, searchHintRes: Int) {
        this.maxRowWidth = width
        this.topicItemLayout = topicItemLayout
        this.headerItemLayout = headerItemLayout
        this.searchHintRes = searchHintRes
        rebuild()
    }

    fun setOnSelectedTopicsChangedListener(listener: OnSelectedTopicsChangedListener) {
        this.listener = listener
    }

    /**
     * The topics shown first; those marked selected join the selection.
     */
    fun setTopics(topics: List<TopicInfo>) {
        this.topics = topics
        collectSelection(topics)
        rebuild()
    }

    fun addTopicGroup(group: TopicSuggestionGroup) {
        groups.add(group)
        collectSelection(group.topics)
        syncSelection(group.topics)
        rebuild()
    }

    /**
     * Reads the selected flags of all shown topics again (after they were changed from outside)
     * and shows the result.
     */
    fun refreshSelection() {
        allTopics().forEach { topic ->
            val remoteid = topic.remoteid ?: return@forEach
            if (topic.isSelected) {
                selectedTopics[remoteid] = topic
            }
        }
        syncSelection(allTopics())
        updateTagStates()
    }

    fun enterSearchMode() {
        if (!searchMode) {
            searchMode = true
            searchResults = emptyList()
            rebuild()
        }
    }

    fun exitSearchMode() {
        if (searchMode) {
            searchMode = false
            searchResults = emptyList()
            rebuild()
        }
    }

    fun showSearchResults(results: List<TopicInfo>) {
        searchMode = true
        searchResults = results
        syncSelection(results)
        rebuild()
    }

    private fun allTopics(): List<TopicInfo> = topics + groups.flatMap { it.topics } + searchResults

    private fun collectSelection(list: List<TopicInfo>) {
        list.forEach { topic ->
            val remoteid = topic.remoteid
            if (topic.isSelected && remoteid != null) {
                selectedTopics[remoteid] = topic
            }
        }
    }

    /**
     * The same topic can show in several places as different objects; its flag follows the
     * selection by remote id.
     */
    private fun syncSelection(list: List<TopicInfo>) {
        list.forEach { topic -> topic.isSelected = topic.remoteid in selectedTopics }
    }

    private fun onTopicClicked(topic: TopicInfo) {
        val remoteid = topic.remoteid ?: return
        // A quasi-topic stands for a search rather than a topic, so it is reported but never selected.
        if (!topic.isQuasiTopic) {
            if (remoteid in selectedTopics) {
                selectedTopics.remove(remoteid)
            } else {
                selectedTopics[remoteid] = topic
            }
            syncSelection(allTopics())
            updateTagStates()
        }
        listener?.onSelectedTopicsChanged(LinkedHashMap(selectedTopics), topic, topic.isSelected)
    }

    private fun rebuild() {
        removeAllViews()
        if (topicItemLayout == 0) {
            return
        }
        if (searchMode) {
            if (searchHintRes != 0) {
                addHeader(context.getString(searchHintRes))
            }
            searchResults.forEach(::addTag)
        } else {
            topics.forEach(::addTag)
            groups.forEach { group ->
                if (group.topics.isNotEmpty()) {
                    addHeader(group.title)
                    group.topics.forEach(::addTag)
                }
            }
        }
        requestLayout()
    }

    private fun addHeader(title: CharSequence?) {
        val header = LayoutInflater.from(context).inflate(headerItemLayout, this, false) as TextView
        header.text = title
        header.tag = HEADER
        addView(header)
    }

    private fun addTag(topic: TopicInfo) {
        val tagView = LayoutInflater.from(context).inflate(topicItemLayout, this, false) as TextView
        tagView.text = topic.title
        showSelected(tagView, topic.isSelected)
        tagView.tag = topic
        tagView.setOnClickListener { onTopicClicked(topic) }
        addView(tagView)
    }

    private fun updateTagStates() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            (child.tag as? TopicInfo)?.let { topic -> showSelected(child as TextView, topic.isSelected) }
        }
    }

    /**
     * A selected tag is in the selected state (for the layout's selectors) and in bold.
     */
    private fun showSelected(tagView: TextView, selected: Boolean) {
        tagView.isSelected = selected
        tagView.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
    }

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?) = p is MarginLayoutParams

    /**
     * The width rows wrap at: the initialized width, never more than the space given.
     */
    private fun rowWidth(availableWidth: Int): Int = when {
        maxRowWidth <= 0 -> availableWidth
        availableWidth <= 0 -> maxRowWidth
        else -> minOf(maxRowWidth, availableWidth)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val available = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) 0 else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val rowWidth = rowWidth(available)
        val childWidthSpec = MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.AT_MOST)
        val childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.tag === HEADER) {
                child.measure(MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.EXACTLY), childHeightSpec)
            } else {
                child.measure(childWidthSpec, childHeightSpec)
            }
        }
        val height = placeChildren(rowWidth, layout = false) + paddingTop + paddingBottom
        setMeasuredDimension(
            resolveSize(rowWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        placeChildren(rowWidth(r - l - paddingLeft - paddingRight), layout = true)
    }

    /**
     * Flows the children into rows (a header always takes a row of its own) and returns the
     * height used.
     */
    private fun placeChildren(rowWidth: Int, layout: Boolean): Int {
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        var x = 0
        var y = 0
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) {
                continue
            }
            val isHeader = child.tag === HEADER
            val childWidth = child.measuredWidth
            if (x > 0 && (isHeader || x + childWidth > rowWidth)) {
                x = 0
                y += rowHeight + spacing
                rowHeight = 0
            }
            if (layout) {
                val left = if (rtl) width - paddingRight - x - childWidth else paddingLeft + x
                child.layout(left, paddingTop + y, left + childWidth, paddingTop + y + child.measuredHeight)
            }
            rowHeight = maxOf(rowHeight, child.measuredHeight)
            if (isHeader) {
                x = 0
                y += rowHeight + spacing
                rowHeight = 0
            } else {
                x += childWidth + spacing
            }
        }
        return if (rowHeight > 0) y + rowHeight else maxOf(0, y - spacing)
    }

    private companion object {
        /** The tag that marks a group header among the children; a tag's tag is its topic. */
        val HEADER = Any()
    }
}
