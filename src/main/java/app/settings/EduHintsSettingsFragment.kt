package app.settings

import android.os.Bundle
import androidx.preference.SwitchPreferenceCompat
import androidx.preference.PreferenceFragmentCompat

/**
 * Developer switch for the education hints and messages (tooltips, snackbars, dialogs) the app
 * fetches by id; with it off, app.ui.fetchEduItem fetches nothing.
 */
class EduHintsSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        screen.addPreference(SwitchPreferenceCompat(context).apply {
            key = KEY_EDU_HINTS_ENABLED
            title = "Show edu messages and hints"
            setDefaultValue(true)
            isIconSpaceReserved = false
        })
        preferenceScreen = screen
    }

    companion object {
        const val KEY_EDU_HINTS_ENABLED = "pref_key_edu_hints_enabled"
    }
}
