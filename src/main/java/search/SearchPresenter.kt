package search

import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.carousel.SectionRowsAdapter
import app.ui.bindTo
import com.jakewharton.rxbinding3.widget.textChanges
import flipboard.activities.FlipboardActivity
import flipboard.gui.ContentHolder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * The search tab: a search box and the sections the typed query finds through the content
 * server's search, each opening on a tap. An empty query shows nothing. The query is kept in the
 * saved state and can be handed in through the tab's arguments ([KEY_QUERY]).
 */
class SearchPresenter(private val activity: FlipboardActivity, parent: ViewGroup, savedInstanceState: Bundle?) : ContentHolder {


    private val adapter = SectionRowsAdapter("search")
    private var request: Disposable? = null
    private var shownQuery = ""

    private val searchBox = EditText(activity).apply {
        setHint(R.string.tab_search)
        setSingleLine()
        inputType = InputType.TYPE_CLASS_TEXT
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
    private val statusView = TextView(activity).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        val padding = dp(16)
        setPadding(padding, padding / 2, padding, padding / 2)
        visibility = View.GONE
    }
    private val recyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        adapter = this@SearchPresenter.adapter
    }

    override val view: View = LinearLayout(parent.context).apply {
        orientation = LinearLayout.VERTICAL
        val padding = dp(16)
        addView(searchBox, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(padding, padding, padding, 0)
        })
        addView(statusView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(recyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    init {
        savedInstanceState?.getString(KEY_QUERY)?.let { searchBox.setText(it) }
        // Searches once typing pauses; the search key searches at once.
        searchBox.textChanges()
                .map { it.toString().trim() }
                .debounce(SEARCH_DELAY_MILLIS, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .bindTo(view)
                .subscribe { query -> if (query != shownQuery) search(query) }
        searchBox.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(currentQuery())
                true
            } else {
                false
            }
        }
    }

    /** The tab was selected again: takes a query handed in, else keeps what it shows. */
    fun onResume(args: Bundle?) {
        applyQuery(args)
    }

    override fun restoreState(state: Bundle?, key: String?) {
        applyQuery(state)
    }

    /** Runs the current query again. */
    override fun refresh() {
        search(currentQuery())
    }

    private fun applyQuery(args: Bundle?) {
        val query = args?.getString(KEY_QUERY) ?: return
        searchBox.setText(query)
        searchBox.setSelection(query.length)
        search(query.trim())
    }

    private fun currentQuery() = searchBox.text.toString().trim()

    /** Keeps the query in the main screen's saved state, where init reads it back. */
    fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_QUERY, searchBox.text.toString())
    }

    private fun search(query: String) {
        request?.dispose()
        shownQuery = query
        if (query.isEmpty()) {
            show(emptyList(), null)
            return
        }
        request = FlipboardManager.instance.flap.searchSections(query, SEARCH_TYPE)
                .map { response ->
                    response.searchResultItems.orEmpty().mapNotNull { item ->
                        val remoteId = item.remoteid?.toString() ?: return@mapNotNull null
                        Section(remoteId, null, item.title ?: remoteId, null, null, false)
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .bindTo(view)
                .subscribe({ found ->
                    show(found, if (found.isEmpty()) "No results for \"$query\"" else null)
                }, {
                    show(emptyList(), activity.getString(R.string.error_no_server))
                })
    }

    private fun show(found: List<Section>, status: String?) {
        adapter.show(found)
        statusView.text = status
        statusView.visibility = if (status == null) View.GONE else View.VISIBLE
    }

    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        /** The tab argument (and saved state) holding the query. */
        const val KEY_QUERY = "search_query"
        /** Searches for every kind of section. */
        const val SEARCH_TYPE = "all"
        private const val SEARCH_DELAY_MILLIS = 300L
    }
}
