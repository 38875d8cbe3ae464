package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The app's WebView: scripts and DOM storage on, and the list of URL schemes that belong to other
 * apps rather than to a web page.
 */
class FLWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    init {
        @SuppressLint("SetJavaScriptEnabled")
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }

    companion object {
        /**
         * Schemes that a web page can't open itself; a link with one of these goes to the app that
         * handles it (store, phone, messages, maps).
         */
        @JvmStatic
        val externalSchemes: Collection<String> = setOf("market", "tel", "sms", "smsto", "geo", "intent")
    }
}
