package async

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Scheduler shortcuts in call form.
 */
object Observables {

    /** Delivers the items on the main thread. */
    @JvmStatic
    fun <T> onMainThread(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())
}
