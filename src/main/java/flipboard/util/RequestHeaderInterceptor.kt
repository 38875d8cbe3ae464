package flipboard.util

import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

/**
 * Adds the app's own request headers to every call: the Flipboard user agent and the user's
 * language.
 */
class RequestHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
                .header("User-Agent", MagazineUtil.formatFlipboardAndroidUserAgent(System.getProperty("http.agent") ?: "Android"))
                .header("Accept-Language", Locale.getDefault().toLanguageTag())
                .build()
        return chain.proceed(request)
    }
}
