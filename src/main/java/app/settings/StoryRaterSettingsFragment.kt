/*
 * Builds a one-switch settings screen in code. The switch is stored under KEY_STORY_RATER_ENABLED,
 * starts on, and is read by whatever code decides to show the rater.
 */
package app.settings

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

/**
 * Settings of the story rater: whether the app asks the user to rate the stories they read.
 */
class StoryRaterSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The switch is saved to "flipboard_settings", not the default preferences file, so a
        // reader of KEY_STORY_RATER_ENABLED must use that name to see the user's choice.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        screen.addPreference(SwitchPreferenceCompat(context).apply {
            key = KEY_STORY_RATER_ENABLED
            title = "Ask me to rate stories"
            summary = "After you read a story, ask whether you liked it"
            setDefaultValue(true)
            isIconSpaceReserved = false
        })
        preferenceScreen = screen
    }

    companion object {
        const val KEY_STORY_RATER_ENABLED = "pref_key_story_rater_enabled"
    }
}
