package flipboard.preference

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import app.R
import app.settings.NglSetting

/**
 * The display-mode setting (NglSetting, in the settings file): sections as a scrolling list of
 * cards when on, as flip pages when off.
 */
class DisplayModePreferenceFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = SETTINGS_FILE
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        screen.addPreference(SwitchPreferenceCompat(context).apply {
            key = NglSetting.KEY
            setTitle(R.string.settings_display_mode_list)
            setSummaryOn(R.string.settings_display_mode_list)
            setSummaryOff(R.string.settings_display_mode_flip)
            setDefaultValue(true)
            isIconSpaceReserved = false
        })
        preferenceScreen = screen
    }

    companion object {
        /** The file NglSetting reads. */
        private const val SETTINGS_FILE = "flipboard_settings"

        /** The summary of the current mode. */
        @JvmStatic
        fun summaryResId(): Int =
                if (NglSetting.isEnabled()) R.string.settings_display_mode_list else R.string.settings_display_mode_flip
    }
}
