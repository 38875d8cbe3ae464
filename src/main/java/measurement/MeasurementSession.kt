package measurement

import android.os.SystemClock
import android.webkit.WebView
import flipboard.util.AppLogger
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * The viewability-measurement session of one HTML ad's web view: started when created, then at
 * most one impression, then finished. Each web view has at most one open session; the state is
 * kept here, and no outside measurement SDK is involved.
 */
class MeasurementSession private constructor(webView: WebView) {

    enum class State { STARTED, FINISHED }

    private val webViewRef = WeakReference(webView)
    private val startedAt = SystemClock.elapsedRealtime()

    var state = State.STARTED
        private set

    /** When the impression was recorded (elapsed-realtime millis), or -1 before that. */
    var impressionAt = -1L
        private set

    /** Records the ad's impression; only the first one of a started session counts. */
    fun trackImpression() {
        if (state != State.STARTED || impressionAt >= 0) return
        impressionAt = SystemClock.elapsedRealtime()
        log.debug("impression after %d ms in %s", impressionAt - startedAt, webViewRef.get())
    }

    /** Ends the session; the web view may then get a new one. */
    fun finish() {
        if (state == State.FINISHED) return
        state = State.FINISHED
        webViewRef.get()?.let { view ->
            synchronized(sessions) {
                if (sessions[view] === this) sessions.remove(view)
            }
        }
        log.debug("finished after %d ms, impression: %s", SystemClock.elapsedRealtime() - startedAt, impressionAt >= 0)
    }

    companion object {
        private val log = AppLogger.create("measurement")
        private val sessions = WeakHashMap<WebView, MeasurementSession>()

        /** The open session of the web view, started now if it has none. */
        @JvmStatic
        fun create(webView: WebView): MeasurementSession? = synchronized(sessions) {
            sessions[webView] ?: MeasurementSession(webView).also {
                sessions[webView] = it
                log.debug("started for %s", webView)
            }
        }
    }
}
