package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import flipboard.activities.FlipboardActivity

/**
 * An alert with a title, a message and a positive (by default "OK") and an optional negative
 * button. Title and message are given as text or as string resources; they are kept in the
 * arguments, so they survive the dialog being recreated. The listener hears the positive tap.
 */
class AlertDialogFragment : DialogFragment() {
    private var listener: DialogListener? = null

    fun setTitle(title: String) {
        args().putString(KEY_TITLE_TEXT, title)
    }

    fun setTitle(titleRes: Int) {
        args().putInt(KEY_TITLE_RES, titleRes)
    }

    fun setTitleId(titleRes: Int) = setTitle(titleRes)

    fun setTitleRes(titleRes: Int) = setTitle(titleRes)

    fun setMessage(message: String) {
        args().putString(KEY_MESSAGE_TEXT, message)
    }

    fun setMessage(messageRes: Int) {
        args().putInt(KEY_MESSAGE_RES, messageRes)
    }

    fun setMessageId(messageRes: Int) = setMessage(messageRes)

    fun setMessageRes(messageRes: Int) = setMessage(messageRes)

    fun setPositiveButtonId(textRes: Int) {
        args().putInt(KEY_POSITIVE, textRes)
    }

    fun setPositiveButtonRes(textRes: Int) = setPositiveButtonId(textRes)

    fun setNegativeButtonId(textRes: Int) {
        args().putInt(KEY_NEGATIVE, textRes)
    }

    fun setNegativeButtonRes(textRes: Int) = setNegativeButtonId(textRes)

    fun setDialogListener(listener: DialogListener) {
        this.listener = listener
    }

    fun setListener(listener: DialogListenerAdapter) = setDialogListener(listener)

    /** Shows the alert over the activity; skipped once the activity has saved its state. */
    fun show(activity: FlipboardActivity, tag: String) {
        val fragmentManager = activity.supportFragmentManager
        if (fragmentManager.isStateSaved || fragmentManager.isDestroyed) return
        show(fragmentManager, tag)
    }

    fun showInActivity(activity: FlipboardActivity, tag: String) = show(activity, tag)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = args()
        val builder = AlertDialog.Builder(requireContext())
        val title = args.getString(KEY_TITLE_TEXT) ?: args.getInt(KEY_TITLE_RES).takeIf { it != 0 }?.let { getString(it) }
        val message = args.getString(KEY_MESSAGE_TEXT) ?: args.getInt(KEY_MESSAGE_RES).takeIf { it != 0 }?.let { getString(it) }
        title?.let { builder.setTitle(it) }
        message?.let { builder.setMessage(it) }
        val positive = args.getInt(KEY_POSITIVE)
        builder.setPositiveButton(if (positive != 0) positive else android.R.string.ok) { _, _ ->
            listener?.onPositiveClicked(this)
        }
        val negative = args.getInt(KEY_NEGATIVE)
        if (negative != 0) {
            builder.setNegativeButton(negative, null)
        }
        return builder.create()
    }

    private fun args(): Bundle = arguments ?: Bundle().also { arguments = it }

    private companion object {
        const val KEY_TITLE_TEXT = "title_text"
        const val KEY_TITLE_RES = "title_res"
        const val KEY_MESSAGE_TEXT = "message_text"
        const val KEY_MESSAGE_RES = "message_res"
        const val KEY_POSITIVE = "positive"
        const val KEY_NEGATIVE = "negative"
    }
}
