package ph

import android.content.Context
import android.os.SystemClock
import android.view.View
import flipboard.util.AppLogger
import java.lang.ref.WeakReference

/**
 * The verification session of a native ad's view, for the vendors' verification scripts the ad
 * names: started, then at most one impression, then finished. The state is kept here; the
 * scripts are only recorded, no outside verification SDK runs them.
 */
class VerificationSession private constructor(view: View, val scripts: List<*>) {

    enum class State { CREATED, STARTED, FINISHED }

    private val viewRef = WeakReference(view)

    var state = State.CREATED
        private set

    /** When the impression was recorded (elapsed-realtime millis), or -1 before that. */
    var impressionAt = -1L
        private set

    fun startSession() {
        if (state != State.CREATED) return
        state = State.STARTED
        log.debug("started for %s with %d scripts", viewRef.get(), scripts.size)
    }

    /** Records the impression; only the first one of a started session counts. */
    fun recordImpression() {
        if (state != State.STARTED || impressionAt >= 0) return
        impressionAt = SystemClock.elapsedRealtime()
    }

    fun finishSession() {
        if (state == State.FINISHED) return
        state = State.FINISHED
        log.debug("finished, impression: %s", impressionAt >= 0)
    }

    companion object {
        private val log = AppLogger.create("verification")

        /** A new session for the ad view, or null when the ad names no verification scripts. */
        @JvmStatic
        fun createAdSession(view: View, context: Context, scripts: List<*>?): VerificationSession? {
            if (scripts.isNullOrEmpty()) return null
            return VerificationSession(view, scripts.toList())
        }
    }
}
