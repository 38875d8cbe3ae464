package hi

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import dialog.DialogCallback

/**
 * A confirmation alert built in a chain: a title, a message and up to two buttons. The texts are kept in the
 * arguments, so they survive the dialog being recreated; the callback hears the taps (onPositive
 * for the positive button, onClick for every button).
 */
class ConfirmDialog : DialogFragment() {
    private var callback: DialogCallback? = null

    fun title(titleRes: Int): ConfirmDialog = apply { args().putInt(KEY_TITLE, titleRes) }

    fun message(textRes: Int): ConfirmDialog = apply { args().putInt(KEY_MESSAGE, textRes) }

    fun positive(textRes: Int): ConfirmDialog = apply { args().putInt(KEY_POSITIVE, textRes) }

    fun negative(textRes: Int): ConfirmDialog = apply { args().putInt(KEY_NEGATIVE, textRes) }

    fun cancelable(cancelable: Boolean): ConfirmDialog = apply { isCancelable = cancelable }

    fun callback(callback: DialogCallback): ConfirmDialog = apply { this.callback = callback }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = args()
        val builder = AlertDialog.Builder(requireContext())
        args.getInt(KEY_TITLE).takeIf { it != 0 }?.let { builder.setTitle(it) }
        args.getInt(KEY_MESSAGE).takeIf { it != 0 }?.let { builder.setMessage(it) }
        val positive = args.getInt(KEY_POSITIVE)
        builder.setPositiveButton(if (positive != 0) positive else android.R.string.ok) { _, _ ->
            callback?.onPositive(this)
            callback?.onClick(this)
        }
        args.getInt(KEY_NEGATIVE).takeIf { it != 0 }?.let {
            builder.setNegativeButton(it) { _, _ -> callback?.onClick(this) }
        }
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback?.onClick(this)
    }

    private fun args(): Bundle = arguments ?: Bundle().also { arguments = it }

    private companion object {
        const val KEY_TITLE = "title"
        const val KEY_MESSAGE = "message"
        const val KEY_POSITIVE = "positive"
        const val KEY_NEGATIVE = "negative"
    }
}
