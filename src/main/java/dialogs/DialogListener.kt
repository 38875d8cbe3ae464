package dialogs

import androidx.fragment.app.DialogFragment

/**
 * Told when the positive button of an AlertDialogFragment is tapped; does nothing unless
 * overridden.
 */
open class DialogListener {
    open fun onPositiveClicked(dialog: DialogFragment) {}
}
