package flipboard.service

import android.content.SharedPreferences

/**
 * The app settings store under the names the developer screens use (the same file as
 * SharedPrefs.getAppPrefs(), so their overrides take effect).
 */
object AppPrefs {
    fun getPrefs(): SharedPreferences = SharedPrefs.getAppPrefs()

    fun getSharedPreferences(): SharedPreferences = SharedPrefs.getAppPrefs()
}
