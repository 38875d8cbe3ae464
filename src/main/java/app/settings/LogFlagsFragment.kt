/*
 * Lists every logger name that AppLogger reports as a checkbox, whose starting tick comes from
 * that logger's enabled state. Clicking a checkbox toggles that logger directly through AppLogger.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.plusAssign
import flipboard.util.AppLogger

/**
 * Fragment where each debug logging flag can be toggled
 */
class LogFlagsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(context)

        for (flag in AppLogger.getLogNames()) {
            val logFlagPref = CheckBoxPreference(context).apply {
                title = flag
                isChecked = AppLogger.getLogger(flag).isEnabled()
                isIconSpaceReserved = false

                setOnPreferenceClickListener {
                    val logger = AppLogger.getLogger(flag)
                    // Each click inverts the logger's own current state, read fresh through
                    // getLogger, rather than reading the checkbox value.
                    logger.setEnabled(!logger.isEnabled())
                    true
                }
            }
            screen += logFlagPref
        }

        preferenceScreen = screen
    }
}
