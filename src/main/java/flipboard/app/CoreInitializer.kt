package flipboard.app

import android.content.Context
import flipboard.service.FlipboardManager

/**
 * Starts the app's core (FlipboardManager, the current user) once per process, from whichever
 * entry point runs first: the Application or a service woken by the system.
 */
object CoreInitializer {
    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        if (FlipboardManager.instance == null) {
            FlipboardManager.instance = FlipboardManager(context.applicationContext)
        }
    }
}
