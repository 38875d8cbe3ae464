package dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * An alert with a title and up to two buttons. The texts are kept in the arguments, so they
 * survive the dialog being recreated; the callback is told of the button taps.
 */
class MessageDialog : DialogFragment() {
    private var callback: DialogCallback? = null

    /** The title's string resource (0 for none). */
    var title: Int
        get() = args().getInt(KEY_TITLE)
        set(value) = args().putInt(KEY_TITLE, value)

    fun setPositiveButton(textRes: Int) = args().putInt(KEY_POSITIVE, textRes)

    fun setNegativeButton(textRes: Int) = args().putInt(KEY_NEGATIVE, textRes)

    fun setCallback(callback: DialogCallback) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        if (title != 0) builder.setTitle(title)
        val positive = args().getInt(KEY_POSITIVE)
        val negative = args().getInt(KEY_NEGATIVE)
        builder.setPositiveButton(if (positive != 0) positive else android.R.string.ok) { _, _ ->
            callback?.onPositive(this)
            callback?.onClick(this)
        }
        if (negative != 0) {
            builder.setNegativeButton(negative) { _, _ -> callback?.onClick(this) }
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
        const val KEY_POSITIVE = "positive"
        const val KEY_NEGATIVE = "negative"
    }
}
