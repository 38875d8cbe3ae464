package dialog

import androidx.fragment.app.DialogFragment

/**
 * Told which button of a dialog was tapped: onPositive for the positive one, onClick for every
 * button. Both do nothing unless overridden.
 */
abstract class DialogCallback {
    open fun onPositive(dialog: DialogFragment) {}

    open fun onClick(dialog: DialogFragment) {}
}
