package flipboard.service

import flipboard.json.JsonMapper
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * The app's HTTP client of the content server: JSON over HTTP at FlapServer.baseUrl(), each call
 * an Observable that runs on the I/O scheduler.
 */
class FlapClient(val http: OkHttpClient = OkHttpClient()) {

    class SectionsResponse {
        var sections: List<Section>? = null
    }

    fun userSections(uid: String): Observable<SectionsResponse> =
            get("/users/$uid/sections", SectionsResponse::class.java)

    fun <T> get(path: String, type: Class<T>): Observable<T> = call(path, null, type)

    fun <T> post(path: String, body: Any, type: Class<T>): Observable<T> = call(path, body, type)

    private fun <T> call(path: String, body: Any?, type: Class<T>): Observable<T> = Observable.fromCallable {
        val base = FlapServer.baseUrl() ?: throw IOException("No server URL set")
        val request = Request.Builder().url(base.trimEnd('/') + path).apply {
            if (body != null) post(JsonMapper.toJson(body).toRequestBody(JSON))
        }.build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}: $text")
            JsonMapper.fromJson(text, type)
        }
    }.subscribeOn(Schedulers.io())

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
