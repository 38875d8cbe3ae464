/*
 * Developer screen that opens sample dialogs so their look can be compared. Each of its two rows
 * builds and shows a dialog when tapped: one uses the Material alert builder, the other the app's
 * AlertDialogBuilder. Neither row has a key, so nothing is stored.
 */
package app.settings

import android.app.Activity
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.gui.AlertDialogBuilder

/**
 * Developer tool: opens each kind of dialog the app uses with sample texts, to check how they
 * look.
 */
class DialogViewerFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        screen.addPreference(Preference(context).apply {
            title = "Alert dialog"
            isIconSpaceReserved = false
            setOnPreferenceClickListener {
                // The context is taken at tap time. Both buttons have null listeners, so tapping
                // either one only dismisses the dialog.
                MaterialAlertDialogBuilder(requireContext())
                        .setTitle("Sample title")
                        .setMessage("A sample message for the alert dialog.")
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                true
            }
        })
        screen.addPreference(Preference(context).apply {
            title = "Bottom sheet alert"
            isIconSpaceReserved = false
            setOnPreferenceClickListener {
                // AlertDialogBuilder takes an Activity, so requireActivity is used; it throws if
                // the fragment is no longer attached.
                val activity: Activity = requireActivity()
                AlertDialogBuilder.createFromText(activity, "Sample title", "A sample message for the bottom sheet alert.")
                        .setPrimaryText(activity.getString(android.R.string.ok)) {}
                        .setSecondaryText(activity.getString(android.R.string.cancel))
                        .show()
                // Returning true marks the tap as handled.
                true
            }
        })
        preferenceScreen = screen
    }
}
