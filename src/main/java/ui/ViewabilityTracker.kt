package ui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Follows how an ad is seen: an impression once it has stayed visible for
 * [ImpressionTracker.MIN_VISIBLE_MILLIS] (once per tracker), and each time it is hidden again, how
 * long it was visible.
 */
class ViewabilityTracker(private val callback: Callback) {

    interface Callback {
        /** The view was visible for [timestamp] milliseconds and is now hidden. */
        fun reportViewed(timestamp: Long)

        fun reportImpression()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var impressionReported = false
    private var visibleSince = -1L
    private val impressionTask = Runnable {
        impressionReported = true
        callback.reportImpression()
    }

    fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            if (visibleSince >= 0) return
            visibleSince = SystemClock.elapsedRealtime()
            if (!impressionReported) {
                handler.postDelayed(impressionTask, ImpressionTracker.MIN_VISIBLE_MILLIS)
            }
        } else {
            if (visibleSince < 0) return
            handler.removeCallbacks(impressionTask)
            val visibleFor = SystemClock.elapsedRealtime() - visibleSince
            visibleSince = -1
            callback.reportViewed(visibleFor)
        }
    }
}
