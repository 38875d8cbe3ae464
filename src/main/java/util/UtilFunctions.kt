package util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import hj.StringFormatter
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * Top-level shortcuts: formatting, colours, the soft keyboard and the I/O scheduler.
 */

/** [format] filled with [args] (see StringFormatter). */
fun format(format: String, vararg args: Any?): String = StringFormatter.format(format, *args)

/** The colour of a colour resource. */
fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

/** Hides the soft keyboard that [view] (in [activity]) has open. */
fun hideKeyboard(activity: Activity, view: View) {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

/** Does the work (the subscription) on the I/O scheduler. */
fun <T> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())
