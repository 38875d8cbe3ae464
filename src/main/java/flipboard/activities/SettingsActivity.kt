package flipboard.activities

import android.os.Bundle
import app.R
import app.settings.SettingsFragment

/**
 * The settings screen (opened from the profile page): SettingsFragment under a toolbar. A row
 * that names a fragment replaces it in the same container, and back returns to it.
 */
class SettingsActivity : FlipboardActivity() {

    override fun getPageName() = "settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = showWithToolbar(getString(R.string.settings_title), null)
        // A fixed id, so the fragments brought back after a recreation find their container.
        container.id = R.id.settings_container
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(container.id, SettingsFragment()).commit()
        }
    }
}
