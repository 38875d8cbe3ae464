package flipboard.service

import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * The app's two stores: app-wide settings (the settings screens' default store) and the current
 * user's state.
 */
object SharedPrefs {
    @JvmStatic
    fun getAppPrefs(): SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(FlipboardManager.instance.appContext)

    @JvmStatic
    fun getUserPrefs(): SharedPreferences =
            FlipboardManager.instance.appContext.getSharedPreferences("flipboard_user", 0)
}
