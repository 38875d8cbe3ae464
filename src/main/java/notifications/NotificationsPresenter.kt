/*
 * A ContentHolder whose view is a title above a pull-to-refresh list, all built in code. Every
 * path to new data goes through load: refresh, onResume, a pull, and restoreState on the first
 * call only. load cancels any request still running and fetches through the flap client. It hands
 * show either the sorted items or an empty list with an error text, and show redraws the list and
 * decides whether the empty message appears.
 */
package notifications

import android.os.Bundle
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.R
import app.ui.bindTo
import flipboard.activities.FlipboardActivity
import flipboard.gui.ContentHolder
import flipboard.service.FlipboardManager
import flipboard.util.ProfileNavigator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The notifications tab: the user's notifications from the content server
 * (GET /users/{uid}/notifications), newest first, reloaded when the tab is resumed or refreshed
 * and by pulling down; once shown they are marked read on the server. A notification with a link
 * opens it on a tap.
 */
class NotificationsPresenter(private val activity: FlipboardActivity) : ContentHolder {

    /** The server's answer: the user's notifications. */
    class NotificationsResponse {
        /**
         * Null when the answer has no items; load reads that as an empty list.
         */
        var items: List<NotificationItem>? = null
    }

    /** One notification: what happened, when (epoch millis), and the page it links to. */
    class NotificationItem {
        var id: String? = null
        var title: String? = null
        var text: String? = null
        /**
         * 0 means no date: such rows show no time, and the newest-first sort places them after
         * every row with a positive date.
         */
        var dateCreated: Long = 0
        var url: String? = null
    }

    /**
     * Backing list of the adapter; show replaces its whole content.
     */
    private val notifications = mutableListOf<NotificationItem>()
    private val adapter = NotificationsAdapter()
    /**
     * The request in flight, kept so the next load can dispose it; then only the latest answer
     * reaches show.
     */
    private var request: Disposable? = null
    /**
     * Set by the first load from any path, so restoreState does not start a second one.
     */
    private var loaded = false

    private val titleView = TextView(activity).apply {
        setText(R.string.tab_notifications)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        val padding = dp(16)
        setPadding(padding, padding, padding, padding / 2)
    }
    private val recyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        adapter = this@NotificationsPresenter.adapter
    }
    private val emptyView = TextView(activity).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        val padding = dp(16)
        setPadding(padding, padding, padding, padding)
        visibility = View.GONE
    }
    private val refreshLayout = SwipeRefreshLayout(activity).apply {
        addView(FrameLayout(activity).apply {
            addView(recyclerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(emptyView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        // The list, not its frame, decides whether a pull scrolls it or refreshes.
        setOnChildScrollUpCallback { _, _ -> recyclerView.canScrollVertically(-1) }
        setOnRefreshListener { load() }
    }

    override val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(refreshLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /** Loads the notifications again. */
    override fun refresh() {
        load()
    }

    /** The tab was selected again: shows the latest notifications. */
    fun onResume() {
        load()
    }

    /** The tab is shown: loads the notifications the first time. */
    override fun restoreState(state: Bundle?, key: String?) {
        if (!loaded) load()
    }

    private fun load() {
        loaded = true
        request?.dispose()
        // Set here so that loads not started by a pull also show the spinner; show clears it after
        // both success and failure.
        refreshLayout.isRefreshing = true
        val uid = FlipboardManager.instance.user.uid
        // Items are sorted newest first by dateCreated. They are marked read only after a
        // successful answer has been shown.
        request = FlipboardManager.instance.flapClient
                .get("/users/$uid/notifications", NotificationsResponse::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .bindTo(view)
                .subscribe({ response ->
                    show(response.items.orEmpty().sortedByDescending { it.dateCreated }, null)
                    // Shown means read: the unread count (the tab's dot) clears.
                    FlipboardManager.instance.user.markNotificationsRead()
                }, {
                    // Any failure empties the list and shows the no-server text as the empty
                    // message.
                    show(emptyList(), activity.getString(R.string.error_no_server))
                })
    }

    private fun show(items: List<NotificationItem>, error: String?) {
        refreshLayout.isRefreshing = false
        notifications.clear()
        notifications.addAll(items)
        adapter.notifyDataSetChanged()
        // The error text is used when there is one; otherwise an empty list shows the fixed "No
        // notifications yet". The message is visible only when the list is empty, which is always
        // the case on failure.
        emptyView.text = error ?: "No notifications yet"
        emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    private inner class NotificationsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = notifications.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The title line is child 0 and the 12 sp time line is child 1; onBindViewHolder finds
            // them by these indexes.
            val row = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                val padding = dp(16)
                // Vertical padding is three quarters of the side padding: with 32 px at the sides,
                // 16 + 8 = 24 px at the top and the bottom.
                setPadding(padding, padding / 2 + padding / 4, padding, padding / 2 + padding / 4)
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(TextView(parent.context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f) })
                addView(TextView(parent.context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f) })
            }
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = notifications[position]
            // The first line joins title and text with ": " and leaves out null parts. For
            // example, the title "New follower" with no text shows just "New follower".
            val row = holder.itemView as LinearLayout
            (row.getChildAt(0) as TextView).text = listOfNotNull(item.title, item.text).joinToString(": ")
            (row.getChildAt(1) as TextView).text = if (item.dateCreated > 0) {
                // The time is shown relative to now, at minute resolution; a date five minutes old
                // reads like "5 minutes ago".
                DateUtils.getRelativeTimeSpanString(item.dateCreated, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
            } else {
                ""
            }
            // Without a url a tap does nothing. The listener is set on every bind, so a recycled
            // row opens its current item.
            row.setOnClickListener {
                item.url?.let { url -> ProfileNavigator.openUrl(activity, null, url, "notifications") }
            }
        }
    }
}
