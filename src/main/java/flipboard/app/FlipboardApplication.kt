package flipboard.app

import android.app.Application
import app.ui.AdditionalInfoProvider
import com.microsoft.appcenter.crashes.Crashes

/**
 * The app's process entry: brings up the core before any screen starts.
 */
class FlipboardApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CoreInitializer.initialize(this)
        // Crash reports carry the app's additional info as an attachment.
        Crashes.setListener(AdditionalInfoProvider())
    }
}
