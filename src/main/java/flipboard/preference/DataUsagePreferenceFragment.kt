/*
 * Builds a one-row settings screen whose list choice is written to the app's shared settings
 * through SharedPreferencesDataStore under AutoPlay.PREF_KEY. summaryResId reads the same key
 * outside the screen, so the two must agree on the stored values "enabled" and "reduced".
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import app.R
import flipboard.service.SharedPrefs
import flipboard.util.AutoPlay

/**
 * The data-usage setting ("mobile_data" in the app's settings): normal ("enabled"), or reduced
 * on metered networks ("reduced"), where videos no longer start on their own.
 */
class DataUsagePreferenceFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before the row is added, so the row reads and writes the app's settings rather than
        // the preference library's default file.
        preferenceManager.preferenceDataStore = SharedPreferencesDataStore(SharedPrefs.getAppPrefs())
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        screen.addPreference(ListPreference(context).apply {
            key = AutoPlay.PREF_KEY
            setTitle(R.string.settings_reduce_data_usage)
            setDialogTitle(R.string.settings_reduce_data_usage)
            // Entries pair with entryValues by index: the "off" label stores
            // AutoPlay.MODE_ENABLED, and the "on" label stores MODE_REDUCED.
            entries = arrayOf(context.getString(R.string.settings_data_usage_off), context.getString(R.string.settings_data_usage_on))
            entryValues = arrayOf(AutoPlay.MODE_ENABLED, MODE_REDUCED)
            // With nothing stored yet, the row shows the "off" label, which matches the fallback
            // in summaryResId.
            setDefaultValue(AutoPlay.MODE_ENABLED)
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            isIconSpaceReserved = false
        })
        preferenceScreen = screen
    }

    companion object {
        const val MODE_REDUCED = "reduced"

        /** The summary of the current choice. */
        @JvmStatic
        fun summaryResId(): Int =
                if (SharedPrefs.getAppPrefs().getString(AutoPlay.PREF_KEY, AutoPlay.MODE_ENABLED) == MODE_REDUCED) {
                    // Same label as the list entry whose stored value is MODE_REDUCED.
                    R.string.settings_data_usage_on
                } else {
                    R.string.settings_data_usage_off
                }
    }
}
