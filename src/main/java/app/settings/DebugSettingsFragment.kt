/*
 * Builds a debug preference screen in code: a help entry that opens help, and four checkboxes
 * stored under the keys in the companion object. The preference framework writes the checkbox
 * values into the named preferences file. Other code reads two of them through the companion
 * getters, which call SharedPreferencesProvider.settingsPreferences() on each access. Toggling
 * snap-scrolling also asks the user to close the app.
 */
package app.settings

import android.os.Bundle

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import flipboard.service.SharedPreferencesProvider
import flipboard.util.ProfileNavigator

import app.R.string as StringRes

class DebugSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any preference is created, so the checkboxes persist to this named file
        // rather than the default one.
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val root = preferenceManager.createPreferenceScreen(context)

        val helpPref = Preference(context)
        helpPref.setTitle(StringRes.settings_help)
        helpPref.setOnPreferenceClickListener { preference -> onHelpClick( helpPref, preference) }
        helpPref.isIconSpaceReserved = false
        root.addPreference(helpPref)

        val allowWebViewForceDarkMode = CheckBoxPreference(context)
        allowWebViewForceDarkMode.key = KEY_ALLOW_WEB_VIEW_FORCE_DARK_MODE
        allowWebViewForceDarkMode.title = "Allow WebView force dark mode"
        // False here matches the fallback in the companion getters, so an untouched box and its
        // getter agree.
        allowWebViewForceDarkMode.setDefaultValue(false)
        allowWebViewForceDarkMode.isIconSpaceReserved = false
        root.addPreference(allowWebViewForceDarkMode)

        val chromeCustomTabs = CheckBoxPreference(context)
        chromeCustomTabs.key = KEY_USE_CHROME_CUSTOM_TABS
        chromeCustomTabs.title = "Use Chrome Custom Tabs"
        chromeCustomTabs.setDefaultValue(false)
        chromeCustomTabs.isIconSpaceReserved = false
        root.addPreference(chromeCustomTabs)

        val allowRotation = CheckBoxPreference(context)
        allowRotation.key = KEY_ALWAYS_ALLOW_ROTATION
        allowRotation.title = "Always allow rotation"
        allowRotation.setDefaultValue(false)
        allowRotation.isIconSpaceReserved = false
        root.addPreference(allowRotation)

        val snapScrolling = CheckBoxPreference(context)
        snapScrolling.key = KEY_ENABLE_NGL_SNAP_SCROLLING
        snapScrolling.title = "Enable NGL snap-scrolling"
        snapScrolling.setDefaultValue(false)
        // The listener returns true, so the toggle is still saved; the close-app dialog only comes
        // after it.
        snapScrolling.setOnPreferenceChangeListener { preference, newValue -> onSnapScrollingChanged(snapScrolling, preference, newValue) }
        snapScrolling.isIconSpaceReserved = false
        root.addPreference(snapScrolling)

        preferenceScreen = root
    }

    private fun onHelpClick(helpPref: Preference, preference: Preference): Boolean {
        ProfileNavigator.openHelp(helpPref.context, null, "settings")
        return true
    }

    private fun onSnapScrollingChanged(snapScrolling: CheckBoxPreference,
                                       preference: Preference, newValue: Any?): Boolean {
        // newValue arrives as Any?; only a Boolean true yields "enabled", and anything else, null
        // included, yields "disabled".
        AppRestarter.showCloseAppDialog(snapScrolling.context, "NGL snap-scrolling ${if (newValue == true) "enabled" else "disabled"}")
        return true
    }

    companion object {
        /**
         * These strings are the stored keys; renaming one leaves any value saved under the old key
         * unread.
         */
        const val KEY_ALLOW_WEB_VIEW_FORCE_DARK_MODE = "pref_key_allow_web_view_force_dark_mode"
        const val KEY_USE_CHROME_CUSTOM_TABS = "pref_key_use_chrome_custom_tabs"
        const val KEY_ALWAYS_ALLOW_ROTATION = "pref_key_always_allow_rotation"
        const val KEY_ENABLE_NGL_SNAP_SCROLLING = "pref_key_enable_ngl_snap_scrolling"

        /**
         * Reads the store on every access with no caching, so a change made on this screen is seen
         * on the next read.
         */
        val isAlwaysAllowRotation: Boolean
            get() = SharedPreferencesProvider.settingsPreferences().getBoolean(KEY_ALWAYS_ALLOW_ROTATION, false)

        val isNglSnapScrolling: Boolean
            get() = SharedPreferencesProvider.settingsPreferences().getBoolean(KEY_ENABLE_NGL_SNAP_SCROLLING, false)
    }
}
