package events

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * A bus of one event type: emit (or post) sends an event to everyone subscribed to events().
 */
class EventEmitter<T : Any> {
    private val subject = PublishSubject.create<T>().toSerialized()

    fun emit(event: T) = subject.onNext(event)

    fun post(event: T) = emit(event)

    fun events(): Observable<T> = subject.hide()
}
