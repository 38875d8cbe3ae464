package app.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.util.Theme
import flipboard.util.ThemeManager

/**
 * Picks the app's theme (light, dark or following the system), stored in the app store where
 * ThemeManager reads it, and applied at once.
 */
class DisplayThemeFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The settings file, where ThemeManager reads the choice and the settings screen watches it.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        val themes = Theme.values()
        screen.addPreference(ListPreference(context).apply {
            key = ThemeManager.PREF_KEY
            title = "Theme"
            dialogTitle = "Theme"
            entries = themes.map { context.getString(it.displayNameResId) }.toTypedArray()
            entryValues = themes.map { it.key }.toTypedArray()
            setDefaultValue(Theme.SYSTEM.key)
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            isIconSpaceReserved = false
            setOnPreferenceChangeListener { _, newValue ->
                AppCompatDelegate.setDefaultNightMode(nightModeOf(newValue as String))
                true
            }
        })
        preferenceScreen = screen
    }

    companion object {
        /** The AppCompat night mode for a stored theme value. */
        fun nightModeOf(value: String?): Int = when (value) {
            Theme.LIGHT.key -> AppCompatDelegate.MODE_NIGHT_NO
            Theme.DARK.key -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
    }
}
