package app.rx

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * A SingleObserver of any value that ignores the result and the error, for chains whose work is
 * done in their own operators.
 */
class EmptySingleObserver : SingleObserver<Any?> {
    override fun onSubscribe(d: Disposable) {
    }

    override fun onSuccess(t: Any) {
    }

    override fun onError(e: Throwable) {
    }
}
