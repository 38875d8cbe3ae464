package app.view.events;

import android.view.View;

import mf.ValueStream;

import uj.Observable;

import vk.Unit;

/**
 * Static accessors for observing {@link View} events.
 */
public final class ViewEvents {

    public static final Observable<Unit> clicks(final View $receiver) {
        return ClickEvents.observe($receiver);
    }

    /**
     * Unlike the other accessors, this returns a ValueStream of focus state rather than an
     * Observable.
     */
    public static final ValueStream<Boolean> focusChanges(final View $receiver) {
        return FocusEvents.observe($receiver);
    }

    public static final Observable<ViewEvent> touches(final View $receiver) {
        return TouchEvents.observe($receiver);
    }

    public static final Observable<Unit> hovers(final View $receiver) {
        return HoverEvents.observe($receiver);
    }
}
