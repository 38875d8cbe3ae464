/*
 * Builds the Notifications settings screen in code, with two rows. The first is a switch stored
 * under KEY_PUSH_ENABLED that starts on. The second is a plain row with an intent, which the
 * preference framework starts when the row is tapped. Nothing here reads the switch; other code
 * reads the key from the same preferences file.
 */
package app.settings

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

/**
 * The Notifications settings page (the settings row hands this fragment's name to the settings
 * host): whether the app shows push notifications, and a way to the system's notification
 * settings for the app.
 */
class FeedLinkNavigator : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Points the switch at the "flipboard_settings" file, the same file the other settings
        // pages use, so readers of KEY_PUSH_ENABLED must open that file rather than the default
        // preferences.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        screen.addPreference(SwitchPreferenceCompat(context).apply {
            key = KEY_PUSH_ENABLED
            title = "Push notifications"
            setDefaultValue(true)
            isIconSpaceReserved = false
        })
        screen.addPreference(Preference(context).apply {
            title = "System notification settings"
            isIconSpaceReserved = false
            // Android 8.0 (API 26) and later has a notification page for each app; older releases
            // lack it, so the app's details page, found by a package: URI, is opened instead.
            intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(android.net.Uri.fromParts("package", context.packageName, null))
            }
        })
        preferenceScreen = screen
    }

    companion object {
        const val KEY_PUSH_ENABLED = "pref_key_push_notifications_enabled"
    }
}
