package ui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Decides when a view counts as seen: once it has stayed visible for [MIN_VISIBLE_MILLIS] without
 * interruption, the listener logs an impression. Hiding it before then starts the wait over.
 */
class ImpressionTracker(private val listener: Listener) {

    interface Listener {
        fun logImpression()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val logTask = Runnable {
        visibleSince = -1
        listener.logImpression()
    }
    private var visibleSince = -1L

    fun setVisibilityState(visible: Boolean) {
        if (visible) {
            if (visibleSince < 0) {
                visibleSince = SystemClock.elapsedRealtime()
                handler.postDelayed(logTask, MIN_VISIBLE_MILLIS)
            }
        } else {
            visibleSince = -1
            handler.removeCallbacks(logTask)
        }
    }

    companion object {
        /** How long a view must stay visible to count as seen (the usual ad-viewability second). */
        const val MIN_VISIBLE_MILLIS = 1000L
    }
}
