package flipboard.service

import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * The stores the settings screens listen to: the settings file they write, and the app's default
 * store (used by the consent and other libraries).
 */
object SharedPreferencesProvider {
    fun settingsPreferences(): SharedPreferences = SharedPrefs.getAppPrefs()

    fun appPreferences(): SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(FlipboardManager.instance.appContext)
}
