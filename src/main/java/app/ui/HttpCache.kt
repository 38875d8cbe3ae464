package app.ui

import android.content.Context
import android.util.Log
import android.util.Pair
import flipboard.preference.StoragePreferences
import flipboard.service.FlipboardManager
import flipboard.util.AppLogger
import flipboard.util.RequestHeaderInterceptor
import helpers.deleteDirectory
import util.subscribeOnIo
import io.reactivex.Maybe
import io.reactivex.Observable
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import app.rx.ResultWrapper
import java.io.File
import java.io.IOException

/**
 * HTTP caching layer that simultaneously set up and have access to the disk cache used by the HTTP client to get and
 * store HTTP responses.
 */
object HttpCache {
    @JvmStatic
    fun clearCache() {
        // Wipes every stored entry with blocking disk I/O, and creates the lazy cache and its
        // directory first if nothing has touched them yet.
        diskCache.evictAll()
    }

    /**
     * Try to download the bytes at the given [String] URL from the network or the
     * disk cache using the cache-backed client.
     */
    @JvmStatic
    fun fetchBytes(url: String): Observable<ResultWrapper<Pair<ByteArray?, String?>>> {
        return Observable.just(url)
                .subscribeOnIo()
                .flatMap { url -> fetchBytesWithClient(url, client) }
    }

    /**
     * Try to download the bytes at the given [String] URL from the network or the
     * disk cache using a custom [OkHttpClient].
     */
    fun fetchBytesWithClient(url: String, client: OkHttpClient): Observable<ResultWrapper<Pair<ByteArray?, String?>>> {
        return Observable.just(url)
            .subscribeOnIo()
            .map { url ->
                ResultWrapper(downloadBytes(url, client))
            }
    }

    /**
     * Download bytes at the given [String] URL using the OkHttpClient.
     */
    private fun downloadBytes(url: String, client: OkHttpClient): Pair<ByteArray?, String?>? {
        try {
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val responseBody = response.body ?: return null
                val bytes = responseBody.bytes()
                // When the body has no content type, this yields the string "null", not a null
                // value.
                val contentType = responseBody.contentType().toString()
                responseBody.close()
                return Pair(bytes, contentType)
            }
            // An unsuccessful response gives nothing; its body is closed so its connection is freed.
            response.close()
        } catch (e: IOException) {
            val logger = AppLogger.defaultLogger
            if (logger.isEnabled) {
                Log.d(if (logger == AppLogger.main) AppLogger.tag else AppLogger.tag + ": " + logger.name, "getBytes failed for url: $url", e)
            }
        }
        return null
    }

    /**
     * Returns the directory [cacheDirName] on external storage when it is readable and internal storage isn't
     * preferred, else the internal one. With [deleteUnused], the directory not chosen is deleted.
     */
    fun Context.getCacheDir(cacheDirName: String, deleteUnused: Boolean): File {
        val storageLocation = StoragePreferences.storageLocation
        val internalCacheDir = getDir(cacheDirName, Context.MODE_PRIVATE)
        val externalCacheDir = getExternalFilesDir(cacheDirName)?.takeIf { it.canRead() }
        val cacheDir: File
        val unusedDir: File?
        if (externalCacheDir == null || storageLocation == StoragePreferences.StorageLocation.INTERNAL_STORAGE) {
            cacheDir = internalCacheDir
            unusedDir = externalCacheDir
        } else {
            cacheDir = externalCacheDir
            unusedDir = internalCacheDir
        }
        if (deleteUnused) {
            FlipboardManager.instance.runInBackground { deleteDirectory(unusedDir) }
        }
        return cacheDir
    }

    @JvmStatic
    fun getCachedBytesDefault(url: String): Pair<ByteArray, MediaType?>? = getCachedBytes(url, client)

    /**
     * Get cached bytes or mime type if any.  Will fail and return null if the resource is not cached.
     */
    fun getCachedBytes(url: String, client: OkHttpClient): Pair<ByteArray, MediaType?>? {
        try {
            val request: Request = Request.Builder()
                .cacheControl(CacheControl.FORCE_CACHE)
                .url(url)
                .build()
            val response = client.newCall(request).execute()
            val body = response.body ?: return null
            val bytes = body.bytes()
            body.close()
            // A FORCE_CACHE miss comes back from OkHttp as a 504 with an empty body, so this
            // length check turns a miss into null.
            if (bytes.isNotEmpty()) {
                return Pair(bytes, body.contentType())
            }
        } catch (e: IOException) {
            val logger = AppLogger.defaultLogger
            if (logger.isEnabled) {
                Log.d(if (logger == AppLogger.main) AppLogger.tag else AppLogger.tag + ": " + logger.name, "getFromCache failed for url: $url", e)
            }
        }
        return null
    }

    /**
     * The subscriber owns each emitted body and must close it; this class never closes it.
     */
    fun fetchResponses(url: String, client: OkHttpClient): Observable<ResponseBody?> {
        return Observable.just(url)
            .subscribeOnIo()
            .flatMapMaybe { url ->
                Maybe.fromCallable { fetchResponseBody(client, url) }
            }
    }

    /**
     * Fetch the response body of a URL.
     *
     * @param client the OkHttpClient instance to use.
     * @param url    the [String] URL to fetch.
     * @return the response body of the url or null.
     */
    private fun fetchResponseBody(client: OkHttpClient, url: String): ResponseBody? {
        try {
            val request = Request.Builder().url(url).build()
            return client.newCall(request).execute().body
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    fun hasCachedResponse(url: String, client: OkHttpClient): Boolean {
        try {
            val request: Request = Request.Builder()
                .cacheControl(CacheControl.FORCE_CACHE)
                .url(url)
                .build()
            val response = client.newCall(request).execute()
            response.close()
            // A FORCE_CACHE miss is a 504, so this is false when nothing is cached. The status
            // code can still be read after the body is closed.
            return response.isSuccessful
        } catch (e: IOException) {
            val logger = AppLogger.defaultLogger
            if (logger.isEnabled) {
                Log.d(if (logger == AppLogger.main) AppLogger.tag else AppLogger.tag + ": " + logger.name, "hasInCache failed for url: $url", e)
            }
        } catch (e: IllegalArgumentException) {
            val logger = AppLogger.defaultLogger
            if (logger.isEnabled) {
                Log.d(if (logger == AppLogger.main) AppLogger.tag else AppLogger.tag + ": " + logger.name, "hasInCache failed for url: $url", e)
            }
        }
        return false
    }

    private val diskCache: Cache by lazy {
        val file = FlipboardManager.instance.appContext.getCacheDir("download-cache", true)
        // Capped at 32 * 1024 * 1024 = 33,554,432 bytes, and OkHttp evicts least recently used
        // entries past that size. Because the cache is created once per process, the directory not
        // chosen is deleted at most once per process.
        Cache(file, 32 * 1024 * 1024L)
    }

    private val client: OkHttpClient by lazy {
        with(FlipboardManager.instance.networkFactory.clientFactory.newClientBuilder()) {
            // Application interceptors run in the order they are added, so the request headers are
            // set before the request is rebuilt.
            interceptors().add(RequestHeaderInterceptor())
            addInterceptor(RequestRebuildInterceptor())
            cache(diskCache)
            build()
        }
    }

    private class RequestRebuildInterceptor : Interceptor {
        /**
         * Rebuilds each request with its URL set again from its string form before proceeding.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            return with(chain.request()) {
                chain.proceed(newBuilder().url(url.toString()).build())
            }
        }
    }
}
