package flipboard.app

import android.app.Application

/**
 * The app's process entry: brings up the core before any screen starts.
 */
class FlipboardApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CoreInitializer.initialize(this)
    }
}
