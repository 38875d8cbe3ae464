package util

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import flipboard.util.AppLogger
import flipboard.util.ImageLoader
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Colours, theme attributes, text-or-hide and the Rx scheduler shortcuts the views share.
 */
object ColorCompat {

    /** The colour of a colour resource. */
    @JvmStatic
    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    /**
     * The colour a theme attribute resolves to, either a colour value or a colour resource; 0
     * when the theme does not set the attribute.
     */
    @JvmStatic
    fun getThemeColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) return 0
        return if (value.resourceId != 0 && value.type !in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) {
            ContextCompat.getColor(context, value.resourceId)
        } else {
            value.data
        }
    }

    /** Same as [getThemeColor]. */
    @JvmStatic
    fun getAttrColor(context: Context, attr: Int): Int = getThemeColor(context, attr)

    /** Same as [getThemeColor]. */
    @JvmStatic
    fun getThemedColor(context: Context, attr: Int): Int = getThemeColor(context, attr)

    /** Same as [getThemeColor]. */
    @JvmStatic
    fun resolveColor(context: Context, attr: Int): Int = getThemeColor(context, attr)

    /** The drawable of a resource; a colour resource gives a ColorDrawable of it. */
    @JvmStatic
    fun getDrawable(context: Context, drawableRes: Int): Drawable =
            ContextCompat.getDrawable(context, drawableRes) ?: ColorDrawable(0)

    /** True when the app shows its night (dark) theme. */
    @JvmStatic
    fun isDarkMode(context: Context): Boolean =
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /** Shows [text], or hides the view (GONE) when it is null or blank. */
    @JvmStatic
    fun setTextOrHide(textView: TextView, text: CharSequence?) {
        if (text.isNullOrBlank()) {
            textView.visibility = View.GONE
        } else {
            textView.text = text
            textView.visibility = View.VISIBLE
        }
    }

    /** Same as [setTextOrHide]. */
    @JvmStatic
    fun setTextOrGone(textView: TextView, text: CharSequence?) = setTextOrHide(textView, text)

    /** Same as [setTextOrHide]. */
    @JvmStatic
    fun applyText(textView: TextView, text: CharSequence?) = setTextOrHide(textView, text)

    /** [value] held inside [min]..[max]. */
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    /** True when the collection has at least one element. */
    @JvmStatic
    fun isNotEmpty(collection: Collection<*>?): Boolean = collection != null && collection.isNotEmpty()

    /** A section title as a header shows it: trimmed, or null when it is blank. */
    @JvmStatic
    fun formatTitle(title: String): String? = title.trim().takeIf { it.isNotEmpty() }

    /** Delivers the items on the main thread. */
    @JvmStatic
    fun <T> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())

    /** Same as [observeOnMain]. */
    @JvmStatic
    fun <T> observeOnMainThread(observable: Observable<T>): Observable<T> = observeOnMain(observable)

    /** Does the work (the subscription) on the I/O scheduler. */
    @JvmStatic
    fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())

    /** Works on the I/O scheduler and delivers on the main thread. */
    @JvmStatic
    fun <T> applySchedulers(observable: Observable<T>): Observable<T> = observeOnMain(subscribeOnIo(observable))

    /** Same as [applySchedulers]: the request runs on I/O, its answer arrives on the main thread. */
    @JvmStatic
    fun <T> wrap(observable: Observable<T>): Observable<T> = applySchedulers(observable)

    /**
     * Delivers the items on the main thread; an error is logged before it goes on to the
     * subscriber.
     */
    @JvmStatic
    fun <T> getOrError(observable: Observable<T>): Observable<T> =
            observeOnMain(observable.doOnError { AppLogger.ROOT.debug("request failed: %s", it) })

    /** The image the request loads, decoded, as an Observable delivering on the main thread. */
    @JvmStatic
    fun toObservable(request: ImageLoader.Builder): Observable<Bitmap> =
            Observable.wrap(ObservableSource<Bitmap> { observer -> request.subscribe(observer) })
}
