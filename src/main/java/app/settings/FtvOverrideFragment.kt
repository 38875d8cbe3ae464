/*
 * Builds a debug preference screen of four list pickers that override experiment treatments. Each
 * picker is stored under a fixed key in the "flipboard_settings" shared preferences file. Every
 * picker defaults to "0", and the two experiment pickers, 689 and 682, also open the close-app
 * dialog when their value changes. The screen is built detached and only set as preferenceScreen
 * after all four entries are added.
 */
package app.settings

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.plusAssign
import app.experiments.FtvHomeReplaceTest

class FtvOverrideFragment: PreferenceFragmentCompat() {
    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        // Uses the same named preferences file as AdDebugSettingsFragment, so these override keys
        // sit beside the debug ad settings.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(context)

        val experimentOverride = ListPreference(context).apply {
            key = "pref_key_ftv_home_replace_experiment_override"
            title = "Override FTV Home Replace Experiment Treatment (689)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override FTV Home Replace Experiment Treatment (689)"
            // Labels and stored values come from the values and keys of one map, read in the same
            // iteration order, so each label lines up with its own key.
            entries = FtvHomeReplaceTest.overrideOptions.values.toTypedArray()
            entryValues = FtvHomeReplaceTest.overrideOptions.keys.toTypedArray()
            setDefaultValue("0")
            // Returning true lets the new value be saved right away. The dialog only offers a
            // restart, and the restart happens only if the user confirms.
            setOnPreferenceChangeListener { _, newValue ->
                AppRestarter.showCloseAppDialog(context, "Experiment treatment override changed")
                true
            }
            isIconSpaceReserved = false
        }
        screen += experimentOverride

        val carouselExperimentOverride = ListPreference(context).apply {
            key = "pref_key_magazine_carousel_override"
            title = "Override Magazine Carousel Experiment (682)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override Magazine Carousel Experiment (682)"
            entries = arrayOf("No Override", "Not in experiment", "New Design")
            // Labels map to values by position and "2" is skipped, so picking "New Design" stores
            // "3".
            entryValues = arrayOf("0", "1", "3")
            setDefaultValue("0")
            isIconSpaceReserved = false
            setOnPreferenceChangeListener { _, newValue ->
                AppRestarter.showCloseAppDialog(context, "Experiment treatment override changed")
                true
            }
        }
        screen += carouselExperimentOverride

        val promptAddLocalToHome = ListPreference(context).apply {
            key = "pref_key_prompt_add_local_to_home"
            title = "Override prompting to add local topics to home (707)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override prompting to add local topics to home (707)"
            entries = arrayOf("No Override", "Control", "Prompt to add local topics to home")
            entryValues = arrayOf("0", "1", "3")
            setDefaultValue("0")
            // This picker and the ad pacing one have no change listener, so a new value is saved
            // without any restart prompt.
            isIconSpaceReserved = false
        }
        screen += promptAddLocalToHome

        val adPacing = ListPreference(context).apply {
            key = "pref_key_ad_pacing_override"
            title = "Override Ad Pacing Experiment (709)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override Ad Pacing Experiment (709)"
            entries = arrayOf("No Override", "Control", "[1,4]", "[1,6]", "[2,5]")
            // The values are not sequential, so a label maps to its value by position: picking
            // "[2,5]" stores "5" and "Control" stores "1".
            entryValues = arrayOf("0", "1", "3", "4", "5")
            setDefaultValue("0")
            isIconSpaceReserved = false
        }
        screen += adPacing

        preferenceScreen = screen
    }
}
