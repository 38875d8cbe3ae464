package util

import android.content.Context
import androidx.core.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Colour and Rx scheduler shortcuts in call form, for code that does not use the extensions.
 */
object ExtensionUtil {

    @JvmStatic
    fun getColorCompat(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    /** Does the work (the subscription) on the I/O scheduler. */
    @JvmStatic
    fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())

    /** Delivers the items on the main thread. */
    @JvmStatic
    fun <T> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())

    /** Works on the I/O scheduler and delivers on the main thread. */
    @JvmStatic
    fun <T> subscribeOnIoObserveOnMain(observable: Observable<T>): Observable<T> = observeOnMain(subscribeOnIo(observable))
}
