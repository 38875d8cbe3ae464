package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's two stores: app-wide settings (the settings screens' store, "flipboard_settings") and
 * the current user's state.
 */
object SharedPrefs {
    const val SETTINGS_NAME = "flipboard_settings"

    @JvmStatic
    fun getAppPrefs(): SharedPreferences =
            FlipboardManager.instance.appContext.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun getUserPrefs(): SharedPreferences =
            FlipboardManager.instance.appContext.getSharedPreferences("flipboard_user", Context.MODE_PRIVATE)
}
