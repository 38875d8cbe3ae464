package verification

import android.os.SystemClock
import android.webkit.WebView
import flipboard.util.AppLogger
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * The ad-verification session of one MRAID ad's web view. It is tracking between start() and
 * stop() (and can be started again), adding up the time it tracked, until finish() ends it. Each
 * web view has at most one open session; no outside verification SDK is involved.
 */
class VerificationSessionFactory private constructor(webView: WebView) {

    enum class State { CREATED, TRACKING, STOPPED, FINISHED }

    private val webViewRef = WeakReference(webView)
    private var trackingSince = -1L

    var state = State.CREATED
        private set

    /** The time the session has spent tracking so far, in milliseconds. */
    var trackedMillis = 0L
        private set

    /** Starts (or resumes) tracking; a finished session stays finished. */
    fun start() {
        if (state == State.TRACKING || state == State.FINISHED) return
        state = State.TRACKING
        trackingSince = SystemClock.elapsedRealtime()
    }

    /** Stops tracking until the next start(). */
    fun stop() {
        if (state != State.TRACKING) return
        trackedMillis += SystemClock.elapsedRealtime() - trackingSince
        trackingSince = -1
        state = State.STOPPED
    }

    /** Ends the session; the web view may then get a new one. */
    fun finish() {
        if (state == State.FINISHED) return
        stop()
        state = State.FINISHED
        webViewRef.get()?.let { view ->
            synchronized(sessions) {
                if (sessions[view] === this) sessions.remove(view)
            }
        }
        log.debug("finished after tracking %d ms", trackedMillis)
    }

    companion object {
        private val log = AppLogger.create("verification")
        private val sessions = WeakHashMap<WebView, VerificationSessionFactory>()

        /** The open session of the web view, created if it has none. */
        @JvmStatic
        fun create(webView: WebView): VerificationSessionFactory? = synchronized(sessions) {
            sessions[webView] ?: VerificationSessionFactory(webView).also { sessions[webView] = it }
        }
    }
}
