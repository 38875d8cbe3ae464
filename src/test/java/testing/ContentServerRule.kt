package testing

import android.os.Looper
import androidx.core.content.edit
import contentserver.ContentServer
import flipboard.service.FlapServer
import flipboard.service.SharedPrefs
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Starts the content-server replacement on a free port for one test and points the app's server
 * URL setting at it.
 */
class ContentServerRule : ExternalResource() {
    lateinit var server: ContentServer

    override fun before() {
        server = ContentServer.start()
        SharedPrefs.getAppPrefs().edit { putString(FlapServer.PREF_KEY, server.url()) }
    }

    override fun after() = server.stop()

    /** Runs the main looper until [done] holds, for at most five seconds. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
