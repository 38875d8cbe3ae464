package rxutil

import android.view.View
import app.ui.bindTo
import io.reactivex.ObservableTransformer

/**
 * Transformers that end a stream when a view is detached from its window, for use with
 * compose().
 */
object Lifecycle {

    @JvmStatic
    fun <T> bindToView(view: View): ObservableTransformer<T, T> = ObservableTransformer { upstream -> upstream.bindTo(view) }

    @JvmStatic
    fun <T> bindTo(view: View): ObservableTransformer<T, T> = bindToView(view)
}
