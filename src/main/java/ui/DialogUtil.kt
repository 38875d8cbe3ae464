package ui

import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Shortcuts for building alert dialogs.
 */
object DialogUtil {

    /** Sets the title from a string resource and returns the builder to go on with. */
    @JvmStatic
    fun setTitle(builder: MaterialAlertDialogBuilder, titleRes: Int): MaterialAlertDialogBuilder {
        builder.setTitle(titleRes)
        return builder
    }
}
