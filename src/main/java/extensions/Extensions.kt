package extensions

import android.view.View
import android.widget.TextView
import app.ui.ContextUtils
import app.ui.bindTo
import flipboard.activities.FlipboardActivity
import hj.StringFormatter
import io.reactivex.Observable

/**
 * Extensions for views, text and streams used by the sheets and cards.
 */

/** Ends the stream when [activity] is destroyed. */
fun <T> Observable<T>.bindToActivity(activity: FlipboardActivity): Observable<T> = bindTo(activity)

/** The FlipboardActivity this view is shown in. */
fun View.getActivityContext(): FlipboardActivity = ContextUtils.findActivity(this)

/** [format] filled with [args] (see StringFormatter). */
fun formatString(format: String, vararg args: Any?): String = StringFormatter.format(format, *args)

/** This format string filled with [args] (see StringFormatter). */
fun String.formatWith(vararg args: Any?): String = StringFormatter.format(this, *args)

/** Shows [text], or hides the view (GONE) when it is null or blank. */
fun TextView.setTextAndVisibility(text: CharSequence?) {
    if (text.isNullOrBlank()) {
        visibility = View.GONE
    } else {
        this.text = text
        visibility = View.VISIBLE
    }
}
