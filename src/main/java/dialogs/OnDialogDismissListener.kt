package dialogs

import androidx.fragment.app.DialogFragment

/**
 * Told when a dialog fragment goes away, whichever way it was closed.
 */
interface OnDialogDismissListener {
    fun onDismiss(dialog: DialogFragment)
}
