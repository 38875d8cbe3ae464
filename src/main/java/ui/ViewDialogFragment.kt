/*
 * Wraps a view handed to the constructor in a title-less AppCompatDialog that fills the window
 * over a see-through background. Settings made before the dialog exists are kept in fields and
 * applied in onCreateDialog. The dismiss listener hears from the fragment once the dialog goes
 * away.
 */
package ui

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.View
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import dialogs.OnDialogDismissListener

/**
 * A full-screen dialog showing a given view (e.g. a consent form built elsewhere). The view can't
 * be kept across a recreation of the dialog, so one recreated by the fragment manager (through
 * the no-argument constructor) closes itself.
 */
class ViewDialogFragment() : DialogFragment() {
    private var contentView: View? = null
    private var canceledOnTouchOutside = true
    private var dismissListener: OnDialogDismissListener? = null

    constructor(view: View) : this() {
        contentView = view
    }

    /**
     * Stored for a dialog not yet created, and applied at once to one that already exists.
     */
    fun setCanceledOnTouchOutside(cancel: Boolean) {
        canceledOnTouchOutside = cancel
        dialog?.setCanceledOnTouchOutside(cancel)
    }

    fun setOnDismissListener(listener: OnDialogDismissListener) {
        dismissListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AppCompatDialog(requireContext())
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = contentView
        if (view == null) {
            // With no view, as after a recreation, the fragment closes at once and the empty
            // dialog it returns is never filled.
            dismissAllowingStateLoss()
            return dialog
        }
        (view.parent as? ViewGroup)?.removeView(view)
        // The view was first detached from any earlier parent, since a view that still has a
        // parent cannot be added again.
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Sets the full-window size again each time the dialog starts.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Called after the base dismissal and given this fragment; the listener is a plain field,
        // so it is lost when the fragment is recreated.
        dismissListener?.onDismiss(this)
    }
}
