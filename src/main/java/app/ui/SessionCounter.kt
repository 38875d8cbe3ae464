package app.ui

import android.content.Context
import flipboard.service.FlipboardManager

/**
 * Counts the app's sessions: each process start is one, counted the first time it is asked for
 * and kept in the app's store.
 */
object SessionCounter {
    private const val KEY = "session_count"

    private val current: Int by lazy {
        val prefs = FlipboardManager.instance.appContext.getSharedPreferences("flipboard_sessions", Context.MODE_PRIVATE)
        val count = prefs.getInt(KEY, 0) + 1
        prefs.edit().putInt(KEY, count).apply()
        count
    }

    /** The number of sessions so far, this one included. */
    fun count(): Int = current
}
