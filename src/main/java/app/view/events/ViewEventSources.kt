package app.view.events

import android.view.MotionEvent
import android.view.View
import com.jakewharton.rxbinding3.InitialValueObservable
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.focusChanges
import com.jakewharton.rxbinding3.view.hovers
import com.jakewharton.rxbinding3.view.touches
import io.reactivex.Observable

/**
 * A touch on a view, as the touch stream reports it.
 */
class ViewEvent(val motionEvent: MotionEvent)

/** The clicks on a view. */
object ClickEvents {
    @JvmStatic
    fun observe(view: View): Observable<Unit> = view.clicks()
}

/** A view's focus: its current state first, then each change. */
object FocusEvents {
    @JvmStatic
    fun observe(view: View): InitialValueObservable<Boolean> = view.focusChanges()
}

/** The touches on a view (all of them are consumed). */
object TouchEvents {
    @JvmStatic
    fun observe(view: View): Observable<ViewEvent> = view.touches().map { ViewEvent(it) }
}

/** The hover events on a view, each reported as a Unit. */
object HoverEvents {
    @JvmStatic
    fun observe(view: View): Observable<Unit> = view.hovers().map { Unit }
}
