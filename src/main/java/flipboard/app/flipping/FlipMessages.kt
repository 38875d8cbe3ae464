package flipboard.app.flipping

import events.EventEmitter
import io.reactivex.Observable

/**
 * The bus of page-flip events: flip views post when a flip starts and ends, and views that must
 * react (e.g. stop an animation while a flip runs) listen to events().
 */
object FlipMessages {

    enum class Message {
        FLIP_STARTED,
        FLIP_FINISHED,
        FLIP_CANCELLED
    }

    class FlipMessage(val message: Message)

    private val bus = EventEmitter<FlipMessage>()

    fun events(): Observable<FlipMessage> = bus.events()

    fun post(message: Message) {
        bus.post(FlipMessage(message))
    }
}
