package app.util

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Scheduler shortcuts for Observables.
 */

/** Delivers the items on the main thread. */
fun <T> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

/** Delivers the items on the main thread (same as [observeOnMain]). */
fun <T> Observable<T>.observeOnMainThread(): Observable<T> = observeOnMain()
