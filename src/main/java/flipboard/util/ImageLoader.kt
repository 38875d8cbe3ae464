package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.ui.HttpCache
import flipboard.gui.FLMediaView
import flipboard.model.Image
import flipboard.service.FlapServer
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.IOException
import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.min

/**
 * Loads images over HTTP through the app's HTTP cache (relative URLs are resolved against the
 * content server), decodes them off the main thread and puts them into image views.
 */
object ImageLoader {

    /** The request each target view waits for; a view rebound to another image drops the old one. */
    private val pendingTargets = WeakHashMap<View, Builder>()

    @JvmStatic
    fun with(context: Context): Builder = Builder(context)

    @JvmStatic
    fun from(context: Context): Builder = Builder(context)

    /**
     * One image request: where the image comes from, how it is shaped, and where it goes.
     */
    class Builder internal constructor(private val context: Context) {
        private var url: String? = null
        private var placeholderRes = 0
        private var placeholderDrawable: Drawable? = null
        private var circle = false
        private var centerCrop = false
        private var fade = true
        private var fitToView = false
        private var maxSize = 0
        private var resizeWidth = -1
        private var resizeHeight = -1

        /** Starts describing the request; the options below fill it in. */
        fun request(): Builder = this

        fun load(image: Image?): Builder = loadImage(image)

        fun load(url: String?): Builder = loadUrl(url)

        fun loadUrl(url: String?): Builder {
            this.url = url?.takeIf { it.isNotBlank() }
            return this
        }

        fun loadImage(image: Image?): Builder = loadUrl(image?.smallestUrl)

        /** Shown in the target until the image arrives (a drawable or colour resource). */
        fun placeholder(resId: Int): Builder {
            placeholderRes = resId
            placeholderDrawable = null
            return this
        }

        fun placeholder(drawable: Drawable?): Builder {
            placeholderDrawable = drawable
            placeholderRes = 0
            return this
        }

        /** Crops the image to a circle. */
        fun circleCrop(): Builder {
            circle = true
            return this
        }

        fun asCircle(): Builder = circleCrop()

        /** A small round author picture. */
        fun avatarStyle(): Builder {
            circle = true
            if (maxSize == 0) maxSize = AVATAR_SIZE
            return this
        }

        /** Shows the image at once instead of fading it in. */
        fun noFade(): Builder {
            fade = false
            return this
        }

        /** Decodes the image at the target view's size once the view has been measured. */
        fun prepare(): Builder {
            fitToView = true
            return this
        }

        /** Crops the image to the target's aspect ratio around its centre. */
        fun crop(): Builder {
            centerCrop = true
            return this
        }

        /** Decodes no larger than needed for this many pixels on the longer side. */
        fun size(size: Int): Builder {
            maxSize = size
            return this
        }

        /** Scales the image to width x height; -1 for one side keeps the aspect ratio. */
        fun resize(width: Int, height: Int): Builder {
            resizeWidth = width
            resizeHeight = height
            return this
        }

        /**
         * Loads the image into an ImageView now. The Observable replays the view once the image
         * is shown (or the error); nothing needs to subscribe for the load to happen.
         */
        fun into(imageView: ImageView): Observable<View> {
            placeholder()?.let { imageView.setImageDrawable(it) }
            return deliver(imageView) { imageView.setImageBitmap(it) }
        }

        fun into(mediaView: FLMediaView): Observable<View> {
            placeholder()?.let { mediaView.setDrawable(it) }
            return deliver(mediaView) { mediaView.setBitmap(it) }
        }

        /** The raw HTTP body of the image, for saving it; the caller closes it. */
        fun asResponseBody(): Observable<ResponseBody> = Observable.fromCallable {
            val response = FlipboardManager.instance.flapClient.http.newCall(buildRequest()).execute()
            if (!response.isSuccessful) {
                response.close()
                throw IOException("HTTP ${response.code} for $url")
            }
            response.body ?: throw IOException("No body for $url")
        }.subscribeOn(Schedulers.io())

        /** Delivers the decoded bitmap to the observer on the main thread. */
        fun subscribe(observer: Observer<in Bitmap>) {
            bitmap(0, 0).observeOn(AndroidSchedulers.mainThread()).subscribe(observer)
        }

        private fun placeholder(): Drawable? =
                placeholderDrawable ?: placeholderRes.takeIf { it != 0 }?.let { ContextCompat.getDrawable(context, it) }

        private fun deliver(target: View, show: (Bitmap) -> Unit): Observable<View> {
            pendingTargets[target] = this
            if (url == null) {
                pendingTargets.remove(target)
                return Observable.empty()
            }
            val width = if (fitToView || centerCrop) target.width else 0
            val height = if (fitToView || centerCrop) target.height else 0
            val result = bitmap(width, height)
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter { pendingTargets[target] === this }
                    .map { bitmap ->
                        pendingTargets.remove(target)
                        show(bitmap)
                        if (fade) {
                            target.alpha = 0f
                            target.animate().alpha(1f).setDuration(FADE_MILLIS).start()
                        }
                        target
                    }
                    .cache()
            result.subscribe({}, { error -> AppLogger.ROOT.debug("image load failed for %s: %s", url, error) })
            return result
        }

        private fun bitmap(targetWidth: Int, targetHeight: Int): Observable<Bitmap> {
            if (url == null) return Observable.error(IOException("No image URL"))
            return Observable.fromCallable { decode(download(), targetWidth, targetHeight) }
                    .subscribeOn(Schedulers.io())
        }

        private fun buildRequest(): Request {
            val raw = url ?: throw IOException("No image URL")
            val base = FlapServer.baseUrl()?.toHttpUrlOrNull()
            val resolved = raw.toHttpUrlOrNull() ?: base?.resolve(raw)
                    ?: throw IOException("Cannot resolve image URL $raw")
            return Request.Builder().url(resolved).build()
        }

        private fun download(): ByteArray {
            val uri = Uri.parse(url)
            // Pictures on the device (a picked photo, a file, a resource) are read directly.
            if (uri.scheme in LOCAL_SCHEMES) {
                return context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: throw IOException("Cannot open $url")
            }
            // Through the app's HTTP cache: an image shown again is read from the disk cache.
            return HttpCache.fetchBytes(buildRequest().url.toString()).blockingFirst().value?.first
                    ?: throw IOException("Cannot download $url")
        }

        private fun decode(bytes: ByteArray, targetWidth: Int, targetHeight: Int): Bitmap {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val wanted = max(max(targetWidth, targetHeight), max(maxSize, max(resizeWidth, resizeHeight)))
            var sample = 1
            if (wanted > 0 && bounds.outWidth > 0 && bounds.outHeight > 0) {
                // Halve while the decoded image still covers the wanted size on its shorter side.
                while (min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= wanted) sample *= 2
            }
            var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                    ?: throw IOException("Cannot decode image $url")
            if (resizeWidth > 0 || resizeHeight > 0) {
                val w = if (resizeWidth > 0) resizeWidth else bitmap.width * resizeHeight / max(1, bitmap.height)
                val h = if (resizeHeight > 0) resizeHeight else bitmap.height * resizeWidth / max(1, bitmap.width)
                bitmap = Bitmap.createScaledBitmap(bitmap, max(1, w), max(1, h), true)
            }
            if (centerCrop && targetWidth > 0 && targetHeight > 0) {
                bitmap = cropTo(bitmap, targetWidth.toFloat() / targetHeight)
            }
            if (circle) {
                bitmap = toCircle(bitmap)
            }
            return bitmap
        }

        private fun cropTo(bitmap: Bitmap, aspect: Float): Bitmap {
            val current = bitmap.width.toFloat() / bitmap.height
            return if (current > aspect) {
                val w = max(1, (bitmap.height * aspect).toInt())
                Bitmap.createBitmap(bitmap, (bitmap.width - w) / 2, 0, w, bitmap.height)
            } else {
                val h = max(1, (bitmap.width / aspect).toInt())
                Bitmap.createBitmap(bitmap, 0, (bitmap.height - h) / 2, bitmap.width, h)
            }
        }

        private fun toCircle(bitmap: Bitmap): Bitmap {
            val size = min(bitmap.width, bitmap.height)
            val square = Bitmap.createBitmap(bitmap, (bitmap.width - size) / 2, (bitmap.height - size) / 2, size, size)
            val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            }
            Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint)
            return output
        }
    }

    private val LOCAL_SCHEMES = setOf("content", "file", "android.resource")
    private const val AVATAR_SIZE = 256
    private const val FADE_MILLIS = 200L
}
