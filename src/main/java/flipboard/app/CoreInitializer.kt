package flipboard.app

import android.content.Context
import flipboard.io.TopicRegistry
import flipboard.service.FlipboardManager

/**
 * Starts the app's core (FlipboardManager, the current user) once per process, from whichever
 * entry point runs first: the Application or a service woken by the system. A host that starts a
 * new Application in the same process (Robolectric, for each test) gets a new core for it, so the
 * core's stores are the ones the new app's screens use, and the home state of an earlier one is
 * forgotten.
 */
object CoreInitializer {
    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        if (FlipboardManager.instance?.appContext !== context.applicationContext) {
            TopicRegistry.reset()
            FlipboardManager.instance = FlipboardManager(context.applicationContext)
        }
    }
}
