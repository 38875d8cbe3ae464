package helpers

import android.view.View
import app.ui.ContextUtils
import flipboard.activities.FlipboardActivity

/**
 * The screen a view is shown in.
 */
object ViewUtils {

    /** The FlipboardActivity the view is shown in; throws if it is shown in none. */
    @JvmStatic
    fun getActivity(view: View): FlipboardActivity = ContextUtils.findActivity(view)
}

/** The FlipboardActivity this view is shown in. */
val View.activity: FlipboardActivity
    get() = ContextUtils.findActivity(this)
