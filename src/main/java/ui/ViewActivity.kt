package ui

import android.view.View
import app.ui.ContextUtils
import flipboard.activities.FlipboardActivity

/**
 * The screen a view is shown in.
 */

/** The FlipboardActivity this view is shown in; throws if it is shown in none. */
fun View.getActivity(): FlipboardActivity = ContextUtils.findActivity(this)

/** Same as [getActivity]. */
fun View.hostActivity(): FlipboardActivity = ContextUtils.findActivity(this)
