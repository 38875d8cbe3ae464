package flipboard.util

import android.content.Context
import android.view.View
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar

/**
 * Short messages at the bottom of the screen. A duration of -1 is Snackbar.LENGTH_SHORT; a view
 * with no window to show a snackbar in gets a toast instead.
 */
object SnackbarUtil {

    @JvmStatic
    fun showMessageRes(view: View, context: Context, messageRes: Int, duration: Int) {
        showMessage(view, context.getString(messageRes), duration)
    }

    @JvmStatic
    fun showMessage(view: View, message: String, duration: Int) {
        try {
            Snackbar.make(view, message, duration).show()
        } catch (noParent: IllegalArgumentException) {
            Toast.makeText(view.context, message, if (duration == Snackbar.LENGTH_LONG) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        }
    }
}
