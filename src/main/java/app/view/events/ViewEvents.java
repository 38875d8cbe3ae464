package app.view.events;

import android.view.View;

import com.jakewharton.rxbinding3.InitialValueObservable;

import io.reactivex.Observable;

import kotlin.Unit;

/**
 * Static accessors for observing {@link View} events.
 */
public final class ViewEvents {

    public static final Observable<Unit> clicks(final View $receiver) {
        return ClickEvents.observe($receiver);
    }

    /**
     * Unlike the other accessors, this returns an InitialValueObservable of focus state rather than an
     * Observable.
     */
    public static final InitialValueObservable<Boolean> focusChanges(final View $receiver) {
        return FocusEvents.observe($receiver);
    }

    public static final Observable<ViewEvent> touches(final View $receiver) {
        return TouchEvents.observe($receiver);
    }

    public static final Observable<Unit> hovers(final View $receiver) {
        return HoverEvents.observe($receiver);
    }
}
