package app.carousel

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.R
import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The Creator page, last in the home carousel: the topics recommended for a new board, each
 * handing its topic to [onCreateBoardClickListener] when tapped. Its header fades in as the page
 * scrolls into view, while the carousel's title strip fades out.
 */
class CarouselPageView(
        private val activity: FlipboardActivity,
        private val onCreateBoardClickListener: (TopicInfo?) -> Unit
) {
    private var scrollProgress = 0f
    private var loading: Disposable? = null
    private var loaded = false
    private val padding = (16 * activity.resources.displayMetrics.density).toInt()

    private val headerView = TextView(activity).apply {
        setText(if (FlipboardManager.instance.isDomesticEdition()) R.string.your_passion_title else R.string.your_passion_title_intl)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(padding, padding * 2, padding, padding)
        alpha = 0f
    }
    private val topicsView = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(padding, 0, padding, padding)
    }
    private val statusView = TextView(activity).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(padding, padding, padding, padding)
    }
    private val contentView: View = ScrollView(activity).apply {
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(headerView)
            addView(statusView)
            addView(topicsView)
        })
    }

    init {
        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (!loaded) loadTopics()
            }

            override fun onViewDetachedFromWindow(v: View) {
                loading?.dispose()
                loading = null
            }
        })
    }

    fun getContentView(): View = contentView

    /** The carousel's title strip is faded out as this page comes in. */
    fun getTitleAlpha(): Float = 1f - scrollProgress

    /** The page's own header is faded in as it comes in. */
    fun getSourceImageAlpha(): Float = scrollProgress

    /** [progress] runs from 0 (the page out of view) to 1 (the page fully shown). */
    fun setScrollProgress(progress: Float) {
        scrollProgress = progress.coerceIn(0f, 1f)
        headerView.alpha = scrollProgress
    }

    /** The user landed on this page: the topics are loaded if they are not there yet. */
    fun onSelected() {
        setScrollProgress(1f)
        if (!loaded) loadTopics()
    }

    private fun loadTopics() {
        if (loading != null) return
        statusView.text = "Loading topics…"
        statusView.visibility = View.VISIBLE
        loading = FlipboardManager.instance.flapClient.recommendedBoards
                .map { it.editorialResults.orEmpty() }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { loading = null }
                .subscribe({ topics ->
                    loaded = true
                    showTopics(topics)
                }, {
                    statusView.setText(R.string.loading_failed_title)
                })
    }

    private fun showTopics(topics: List<TopicInfo>) {
        topicsView.removeAllViews()
        statusView.visibility = if (topics.isEmpty()) View.VISIBLE else View.GONE
        statusView.text = "No topics to suggest"
        for (topic in topics) {
            topicsView.addView(Button(activity).apply {
                text = "#" + topic.title
                isAllCaps = false
                setOnClickListener { onCreateBoardClickListener(topic) }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }
}
