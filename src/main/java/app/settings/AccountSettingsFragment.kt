/*
 * Builds the account settings screen in code. Three read-only rows show the flipboard account's
 * name and email, with a dash when there is no such account, and the user's uid. A fourth row
 * opens UpdateAccountActivity. All values are read once, when the screen is built.
 */
package app.settings

import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.activities.UpdateAccountActivity
import flipboard.service.FlipboardManager

/**
 * The signed-in account's settings: who is signed in (name, email, user id) and the way to change
 * those details.
 */
class AccountSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        val manager = FlipboardManager.instance
        val account = manager.accounts.getAccount("flipboard")

        // With isSelectable false, these rows do not react to taps but still show their summary.
        screen.addPreference(Preference(context).apply {
            title = "Name"
            summary = account?.name ?: "—"
            isSelectable = false
            isIconSpaceReserved = false
        })
        screen.addPreference(Preference(context).apply {
            title = "Email"
            summary = account?.email ?: "—"
            isSelectable = false
            isIconSpaceReserved = false
        })
        screen.addPreference(Preference(context).apply {
            title = "User id"
            summary = manager.user.uid
            isSelectable = false
            isIconSpaceReserved = false
        })
        // This row has an intent and no click listener, so a tap starts UpdateAccountActivity. The
        // rows above are not re-read when the user comes back.
        screen.addPreference(Preference(context).apply {
            title = "Update account"
            intent = Intent(context, UpdateAccountActivity::class.java)
            isIconSpaceReserved = false
        })
        preferenceScreen = screen
    }
}
