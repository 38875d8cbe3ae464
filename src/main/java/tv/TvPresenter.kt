/*
 * Fetches one list of sections, hands it to a SectionRowsAdapter and reports failures in a status
 * line above the rows. load() is the only path to the server: it cancels any earlier request,
 * marks the tab as loaded and shows the result on the main thread, tied to the view through
 * bindTo. restoreState starts it only the first time, refresh every time.
 */
package tv

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.carousel.SectionRowsAdapter
import app.ui.bindTo
import flipboard.activities.FlipboardActivity
import flipboard.gui.ContentHolder
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The TV tab: a page of video sections from the content server (GET /tv/sections), each opening
 * its feed on a tap. Loaded when first shown and again on refresh.
 */
class TvPresenter(private val activity: FlipboardActivity) : ContentHolder {

    private val adapter = SectionRowsAdapter("flipboard_tv_home")
    private var request: Disposable? = null
    /**
     * Set at the start of load(), before any answer arrives, so a failed first load is retried
     * only by refresh, not by a later restoreState.
     */
    private var loaded = false

    private val statusView = TextView(activity).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        val padding = dp(16)
        // No top padding, since the title above already leaves 8dp below itself.
        setPadding(padding, 0, padding, padding / 2)
        visibility = View.GONE
    }
    private val recyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        adapter = this@TvPresenter.adapter
    }

    override val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(TextView(activity).apply {
            setText(R.string.tab_tv)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            val padding = dp(16)
            setPadding(padding, padding, padding, padding / 2)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(statusView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(recyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    override fun restoreState(state: Bundle?, key: String?) {
        if (!loaded) load()
    }

    override fun refresh() {
        load()
    }

    private fun load() {
        loaded = true
        // Disposing the previous request keeps a slower, older answer from overwriting a newer
        // one.
        request?.dispose()
        request = FlipboardManager.instance.flapClient
                .get("/tv/sections", FlapClient.SectionsResponse::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .bindTo(view)
                .subscribe({ response ->
                    show(response.sections.orEmpty(), null)
                }, {
                    // A failure clears the rows and shows the server error text; a successful
                    // answer with no sections shows no rows and no status.
                    show(emptyList(), activity.getString(R.string.error_no_server))
                })
    }

    /**
     * The status line is visible only with a message, so passing null also hides an earlier error.
     */
    private fun show(found: List<Section>, status: String?) {
        adapter.show(found)
        statusView.text = status
        statusView.visibility = if (status == null) View.GONE else View.VISIBLE
    }

    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()
}
