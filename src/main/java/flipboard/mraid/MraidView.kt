package flipboard.mraid

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.json.JSONObject

/**
 * The app's own MRAID ad view: a WebView that runs the ad's script with an `mraid` object
 * injected, and turns the creative's mraid calls (open, expand, close, playVideo) and its tel:
 * and sms: links into the native callbacks its host sets.
 */
class MraidView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** Native features a creative may ask for with mraid.supports(name). */
    enum class Feature(val mraidName: String) {
        TEL("tel"),
        SMS("sms"),
        CALENDAR("calendar"),
        STORE_PICTURE("storePicture"),
        INLINE_VIDEO("inlineVideo")
    }

    /** The MRAID states, as the creative reads them with mraid.getState(). */
    private enum class State(val mraidName: String) {
        LOADING("loading"), DEFAULT("default"), EXPANDED("expanded"), HIDDEN("hidden")
    }

    val webView: WebView = createWebView()

    private val supportedFeatures = mutableSetOf<Feature>()
    private var openBrowser: ((String) -> Unit)? = null
    private var callTel: ((String) -> Unit)? = null
    private var sendSms: ((String) -> Unit)? = null
    private var playVideo: ((String) -> Unit)? = null
    private var onLoaded: (() -> Unit)? = null
    private var onExpanded: (() -> Unit)? = null
    private var onClosed: (() -> Unit)? = null
    private var state = State.LOADING
    private var expandedDialog: Dialog? = null
    private var released = false

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun createWebView(): WebView = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        setBackgroundColor(Color.TRANSPARENT)
        addJavascriptInterface(Bridge(), BRIDGE_NAME)
        webViewClient = Client()
    }

    /** Rewrites the web view's user agent, e.g. to add the app's name. */
    fun setUserAgentFormatter(formatter: (String) -> String) {
        webView.settings.userAgentString = formatter(webView.settings.userAgentString ?: "")
    }

    fun setSupportedFeatures(features: Collection<Feature>) {
        supportedFeatures.clear()
        supportedFeatures.addAll(features)
    }

    /** A click-through: the creative opens a web page. */
    fun setMraidNativeFeatureOpenBrowser(callback: (String) -> Unit) {
        openBrowser = callback
    }

    /** A tel: link or mraid.open("tel:…"), when TEL is supported. */
    fun setMraidNativeFeatureCallTel(callback: (String) -> Unit) {
        callTel = callback
    }

    /** An sms: link or mraid.open("sms:…"), when SMS is supported. */
    fun setMraidNativeFeatureSendSms(callback: (String) -> Unit) {
        sendSms = callback
    }

    /** mraid.playVideo(url). */
    fun setMraidNativeFeaturePlayVideo(callback: (String) -> Unit) {
        playVideo = callback
    }

    /** The creative has loaded and received its "ready" event. */
    fun setMraidViewLoaded(callback: () -> Unit) {
        onLoaded = callback
    }

    /** The creative expanded to the full screen. */
    fun setMraidViewExpanded(callback: () -> Unit) {
        onExpanded = callback
    }

    /** The expanded creative went back to its place. */
    fun setMraidViewClosed(callback: () -> Unit) {
        onClosed = callback
    }

    /**
     * Loads the ad. A plain script or HTML snippet is wrapped in a page with the mraid object
     * injected; a pre-embedded creative is a whole page of its own, loaded as it is, that fetches
     * "mraid.js" itself (the view answers that request).
     */
    fun loadScript(script: String, isPreEmbedded: Boolean) {
        if (released) return
        state = State.LOADING
        webView.visibility = VISIBLE
        val html = if (isPreEmbedded) {
            script
        } else {
            "<!DOCTYPE html><html><head>" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">" +
                    "<script>${bridgeScript()}</script></head>" +
                    "<body style=\"margin:0;padding:0\">$script</body></html>"
        }
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    /**
     * mraid.close(): an expanded creative goes back to its place; one in its place is hidden.
     */
    fun close() {
        when (state) {
            State.EXPANDED -> collapse()
            State.DEFAULT -> {
                webView.visibility = INVISIBLE
                setState(State.HIDDEN)
            }
            else -> {
            }
        }
    }

    /** Takes the ad off the view (it shows nothing until the next loadScript). */
    fun reset() {
        if (state == State.EXPANDED) collapse()
        webView.stopLoading()
        webView.visibility = INVISIBLE
        state = State.HIDDEN
    }

    /** Frees the web view; the view shows nothing afterwards. */
    fun release() {
        if (released) return
        released = true
        if (state == State.EXPANDED) collapse()
        webView.stopLoading()
        removeView(webView)
        webView.destroy()
    }

    private fun expand() {
        if (state != State.DEFAULT || released) return
        removeView(webView)
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Back in the full-screen dialog closes the creative like mraid.close().
        dialog.setOnCancelListener { close() }
        dialog.show()
        expandedDialog = dialog
        setState(State.EXPANDED)
        onExpanded?.invoke()
    }

    private fun collapse() {
        val dialog = expandedDialog
        expandedDialog = null
        (webView.parent as? ViewGroup)?.removeView(webView)
        dialog?.setOnCancelListener(null)
        dialog?.dismiss()
        if (!released) {
            addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        setState(State.DEFAULT)
        onClosed?.invoke()
    }

    private fun setState(newState: State) {
        state = newState
        evaluate("mraidbridge.setState('${newState.mraidName}')")
    }

    private fun evaluate(script: String) {
        if (!released) webView.evaluateJavascript("window.mraidbridge && $script", null)
    }

    /** Sends a URL the creative opens to the matching native feature. */
    private fun open(url: String): Boolean {
        val scheme = Uri.parse(url).scheme?.lowercase()
        when {
            scheme == "tel" && Feature.TEL in supportedFeatures -> callTel?.invoke(url)
            scheme == "sms" && Feature.SMS in supportedFeatures -> sendSms?.invoke(url)
            scheme == "http" || scheme == "https" -> openBrowser?.invoke(url)
            else -> return false
        }
        return true
    }

    private fun bridgeScript(): String {
        val supports = JSONObject()
        Feature.values().forEach { supports.put(it.mraidName, it in supportedFeatures) }
        return MRAID_JS.replace("__SUPPORTS__", supports.toString())
    }

    /** Called by the creative's mraid object, on the web view's JavaScript thread. */
    private inner class Bridge {
        private val mainThread = Handler(Looper.getMainLooper())

        private fun post(action: () -> Unit) {
            mainThread.post { action() }
        }

        @JavascriptInterface
        fun open(url: String) {
            post { this@MraidView.open(url) }
        }

        @JavascriptInterface
        fun expand() {
            post { this@MraidView.expand() }
        }

        @JavascriptInterface
        fun close() {
            post { this@MraidView.close() }
        }

        @JavascriptInterface
        fun playVideo(url: String) {
            post { playVideo?.invoke(url) }
        }
    }

    private inner class Client : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            if (state == State.LOADING) {
                state = State.DEFAULT
                evaluate("mraidbridge.ready()")
                onLoaded?.invoke()
            }
        }

        @Deprecated("Still called below API 24")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                state != State.LOADING && open(url)

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                state != State.LOADING && open(request.url.toString())

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            if (request.url.lastPathSegment == "mraid.js") {
                return WebResourceResponse("application/javascript", "UTF-8", bridgeScript().byteInputStream())
            }
            return null
        }
    }

    private companion object {
        const val BRIDGE_NAME = "MraidNative"

        /** The creative's mraid object (MRAID 2.0, inline placement). */
        val MRAID_JS = """
            (function() {
              var listeners = {}, state = 'loading', viewable = false, supports = __SUPPORTS__;
              var expandProperties = {width: -1, height: -1, useCustomClose: false, isModal: true};
              function fire(event, args) {
                (listeners[event] || []).slice().forEach(function(l) { try { l.apply(null, args || []); } catch (e) {} });
              }
              window.mraid = {
                getVersion: function() { return '2.0'; },
                getState: function() { return state; },
                getPlacementType: function() { return 'inline'; },
                isViewable: function() { return viewable; },
                supports: function(feature) { return !!supports[feature]; },
                addEventListener: function(event, l) { (listeners[event] = listeners[event] || []).push(l); },
                removeEventListener: function(event, l) {
                  if (!listeners[event]) return;
                  listeners[event] = l ? listeners[event].filter(function(x) { return x !== l; }) : [];
                },
                open: function(url) { MraidNative.open(String(url)); },
                expand: function() { MraidNative.expand(); },
                close: function() { MraidNative.close(); },
                playVideo: function(url) { MraidNative.playVideo(String(url)); },
                useCustomClose: function(flag) { expandProperties.useCustomClose = !!flag; },
                getExpandProperties: function() { return expandProperties; },
                setExpandProperties: function(p) { for (var k in p) expandProperties[k] = p[k]; }
              };
              window.mraidbridge = {
                ready: function() {
                  state = 'default'; viewable = true;
                  fire('ready'); fire('stateChange', [state]); fire('viewableChange', [true]);
                },
                setState: function(s) { state = s; fire('stateChange', [s]); }
              };
            })();
        """.trimIndent()
    }
}
