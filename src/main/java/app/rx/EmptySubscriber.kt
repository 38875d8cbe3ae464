package app.rx

import io.reactivex.SingleObserver
import io.reactivex.observers.DisposableObserver

/**
 * An observer that ignores everything it receives: subscribe with it when only the side effects
 * earlier in the chain matter, or subclass it and override just the callbacks you need. It serves
 * Observables and Singles alike, and is a Disposable for the subscription it makes.
 */
open class EmptySubscriber<T> : DisposableObserver<T>(), SingleObserver<T> {
    override fun onNext(t: T & Any) {
    }

    override fun onError(e: Throwable) {
    }

    override fun onComplete() {
    }

    override fun onSuccess(t: T & Any) {
    }
}
