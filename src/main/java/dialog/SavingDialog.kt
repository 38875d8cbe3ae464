package dialog

import androidx.fragment.app.DialogFragment

/**
 * A dialog shown while something is being saved; the screen finds it by its tag to dismiss it
 * when the work is done.
 */
open class SavingDialog : DialogFragment()
