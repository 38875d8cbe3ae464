package app.view.events;

import android.view.View;

import com.jakewharton.rxbinding3.InitialValueObservable;

import io.reactivex.Observable;

import kotlin.Unit;

/**
 * Static accessors for observing {@link View} events.
 */
public final class ViewEvents {

    public static final Observable<Unit> clicks(final View view) {
        return ClickEvents.observe(view);
    }

    /**
     * Unlike the other accessors, this returns an InitialValueObservable of focus state rather than an
     * Observable.
     */
    public static final InitialValueObservable<Boolean> focusChanges(final View view) {
        return FocusEvents.observe(view);
    }

    public static final Observable<ViewEvent> touches(final View view) {
        return TouchEvents.observe(view);
    }

    public static final Observable<Unit> hovers(final View view) {
        return HoverEvents.observe(view);
    }
}
