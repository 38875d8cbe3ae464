package flipboard.gui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Property delegates that look up a child view, a dimension, a colour or a string the first time
 * the property is read, and keep the result; and the binding of a stream to a view's lifetime.
 */
object ViewBinder {
    fun <T, V : View> bindView(view: View, id: Int): ReadOnlyProperty<T, V> =
        OnceProperty { _, property -> view.findViewById<V>(id) ?: viewNotFound(id, property) }

    fun <V : View> bind(view: View, id: Int): ReadOnlyProperty<Any?, V> =
        OnceProperty { _, property -> view.findViewById<V>(id) ?: viewNotFound(id, property) }

    fun <T> bindDimen(view: View, id: Int): ReadOnlyProperty<T, Int> =
        OnceProperty { _, _ -> view.resources.getDimensionPixelSize(id) }

    fun <T> bindColor(view: View, id: Int): ReadOnlyProperty<T, Int> =
        OnceProperty { _, _ -> ContextCompat.getColor(view.context, id) }

    fun bindString(view: View, id: Int): Lazy<String> = lazy(LazyThreadSafetyMode.NONE) { view.context.getString(id) }

    /**
     * Ties a stream to a view: it completes when the view is detached from its window, so a
     * subscriber stops hearing events for a view that is gone.
     */
    fun <T> bindToView(observable: Observable<T>, view: View): Observable<T> = observable.takeUntil(detaches(view))

    private fun detaches(view: View): Observable<Unit> = Observable.create { emitter ->
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                emitter.onNext(Unit)
            }
        }
        view.addOnAttachStateChangeListener(listener)
        emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
    }
}

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> =
    OnceProperty { _, property -> findViewById<V>(id) ?: viewNotFound(id, property) }

fun <V : View> RecyclerView.ViewHolder.bind(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    OnceProperty { _, property -> itemView.findViewById<V>(id) ?: viewNotFound(id, property) }

fun RecyclerView.ViewHolder.bindColor(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, Int> =
    OnceProperty { _, _ -> ContextCompat.getColor(itemView.context, id) }

fun View.bindDimen(id: Int): ReadOnlyProperty<View, Int> =
    OnceProperty { _, _ -> resources.getDimensionPixelSize(id) }

fun View.lazyColor(id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getColor(context, id) }

fun Context.lazyDimen(id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { resources.getDimensionPixelSize(id) }

/**
 * Sets the margins by start and end (not left and right), as setMarginsRelative does.
 */
fun ViewGroup.MarginLayoutParams.applyMargins(start: Int, top: Int, end: Int, bottom: Int) {
    marginStart = start
    topMargin = top
    marginEnd = end
    bottomMargin = bottom
    resolveLayoutDirection(layoutDirection)
}

private fun viewNotFound(id: Int, property: KProperty<*>): Nothing =
    throw IllegalStateException("View ID $id for '${property.name}' not found.")

/**
 * Computes its value on the first read and returns the same value afterwards.
 */
private class OnceProperty<in T, out V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    private var value: Any? = Unset

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value === Unset) {
            value = initializer(thisRef, property)
        }
        @Suppress("UNCHECKED_CAST")
        return value as V
    }

    private object Unset
}
