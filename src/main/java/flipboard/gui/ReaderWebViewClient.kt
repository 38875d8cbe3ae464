package flipboard.gui

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import events.EventEmitter
import flipboard.json.json
import flipboard.model.ReaderDocument

class ReaderWebViewClient(context: Context) : WebViewClient() {
    /**
     * Must be assigned before the page finishes loading; onPageFinished reads it, and reading an
     * unassigned lateinit property throws.
     */
    lateinit var readerDocument: ReaderDocument

    override fun onPageFinished(view: WebView, url: String) {
        // Hand the document to the page's script once the page has loaded
        view.evaluateJavascript("loadDocument(${readerDocument.payload?.document.json()})", null)
        super.onPageFinished(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Links are reported to listeners instead of being loaded in this view
        val url = request.url.toString()
        urlEvents.post(UrlClickEvent(url))
        return true
    }

    companion object {
        /**
         * Shared by every instance, so listeners receive clicks from all reader views.
         */
        val urlEvents = EventEmitter<UrlClickEvent>()
    }
}
