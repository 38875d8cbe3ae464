package app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import flipboard.activities.FlipboardActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Ties Rx subscriptions to the life of a view (until it is detached from its window) or of a
 * screen (until it is destroyed), and finds the screen a view is shown in.
 */

/** The FlipboardActivity this view is shown in. */
fun View.findActivity(): FlipboardActivity = ContextUtils.findActivity(this)

/** Ends the stream when this view is detached from its window. */
fun <T> Observable<T>.bindTo(view: View): Observable<T> = takeUntil(ContextUtils.detaches(view))

/** Ends the stream when the activity is destroyed. */
fun <T> Observable<T>.bindTo(activity: FlipboardActivity): Observable<T> = takeUntil(ContextUtils.destroys(activity))

/** Ends the stream when this view is detached from its window (same as [bindTo]). */
fun <T> Observable<T>.autoDispose(view: View): Observable<T> = bindTo(view)

/** Ends the stream when this view is detached from its window (same as [bindTo]). */
fun <T> Observable<T>.bindToLifecycle(view: View): Observable<T> = bindTo(view)

object ContextUtils {

    @JvmStatic
    fun findActivity(view: View): FlipboardActivity {
        return activityOfContext(view.context) as? FlipboardActivity
                ?: throw IllegalStateException("View is not shown in a FlipboardActivity: $view")
    }

    @JvmStatic
    fun activityOf(view: View): FlipboardActivity = findActivity(view)

    @JvmStatic
    fun findFlipboardActivity(view: View): FlipboardActivity = findActivity(view)

    @JvmStatic
    fun <T> bindToView(observable: Observable<T>, view: View): Observable<T> = observable.bindTo(view)

    @JvmStatic
    fun <T> bindTo(observable: Observable<T>, view: View): Observable<T> = observable.bindTo(view)

    @JvmStatic
    fun <T> bindToLifecycle(observable: Observable<T>, activity: FlipboardActivity): Observable<T> = observable.bindTo(activity)

    /** The activity behind a context, unwrapping ContextWrappers; null if there is none. */
    @JvmStatic
    fun activityOfContext(context: Context?): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    /** Emits once when the view is detached from its window. */
    internal fun detaches(view: View): Observable<Unit> = Observable.create { emitter ->
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
            }

            override fun onViewDetachedFromWindow(v: View) {
                emitter.onNext(Unit)
            }
        }
        view.addOnAttachStateChangeListener(listener)
        emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
    }

    /** Emits once when the activity is destroyed (at once if it already is). */
    internal fun destroys(activity: FlipboardActivity): Observable<Unit> = Observable.create<Unit> { emitter ->
        val lifecycle = activity.lifecycle
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            emitter.onNext(Unit)
            return@create
        }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) emitter.onNext(Unit)
        }
        lifecycle.addObserver(observer)
        emitter.setCancellable { lifecycle.removeObserver(observer) }
    }.subscribeOn(AndroidSchedulers.mainThread()).unsubscribeOn(AndroidSchedulers.mainThread())
}
