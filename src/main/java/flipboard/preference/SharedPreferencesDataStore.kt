package flipboard.preference

import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.preference.PreferenceDataStore

/**
 * Lets a settings screen read and write a given SharedPreferences (e.g. SharedPrefs.getAppPrefs()),
 * so the code that reads those values and the listeners on them see the changes.
 */
internal class SharedPreferencesDataStore(private val prefs: SharedPreferences) : PreferenceDataStore() {
    override fun putString(key: String, value: String?) = prefs.edit { putString(key, value) }

    override fun getString(key: String, defValue: String?): String? = prefs.getString(key, defValue)

    override fun putBoolean(key: String, value: Boolean) = prefs.edit { putBoolean(key, value) }

    override fun getBoolean(key: String, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)

    override fun putInt(key: String, value: Int) = prefs.edit { putInt(key, value) }

    override fun getInt(key: String, defValue: Int): Int = prefs.getInt(key, defValue)
}
