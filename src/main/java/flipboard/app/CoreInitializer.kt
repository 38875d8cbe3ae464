package flipboard.app

import android.content.Context
import flipboard.io.TopicRegistry
import flipboard.service.FlipboardManager

/**
 * Starts the app's core (FlipboardManager, the current user) once per process, from whichever
 * entry point runs first: the Application or a service woken by the system.
 */
object CoreInitializer {
    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        // A new Application (a new process, or each test under Robolectric) gets a new core, and
        // the home state of an earlier one is forgotten.
        if (FlipboardManager.instance?.appContext !== context.applicationContext) {
            TopicRegistry.reset()
            FlipboardManager.instance = FlipboardManager(context.applicationContext)
        }
    }
}
