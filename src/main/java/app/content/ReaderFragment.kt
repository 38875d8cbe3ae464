/*
 * Shows a reader document in a web view: the JSON passed to create is parsed into the web view
 * client, the bundled reader page is loaded, and link taps reported by ReaderWebViewClient open
 * through ProfileNavigator until the view is destroyed.
 */
package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import flipboard.gui.FLWebView
import flipboard.gui.ReaderWebViewClient
import flipboard.json.JsonMapper
import flipboard.model.ReaderDocument
import flipboard.util.ProfileNavigator
import io.reactivex.disposables.Disposable

/**
 * The reader page: an article's reader document, shown by the page asset's loadDocument script. A
 * link tapped in it opens in the app's browser screen.
 */
class ReaderFragment : Fragment() {
    private var linkTaps: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = FLWebView(requireContext())
        val client = ReaderWebViewClient(requireContext())
        // The document is set on the client before the page is loaded, so the client already holds
        // it when the page starts.
        client.readerDocument = JsonMapper.fromJson(requireArguments().getString(ARG_DOCUMENT), ReaderDocument::class.java)
        webView.webViewClient = client
        // urlEvents is reached through the class, not through this client, so the subscription is
        // disposed in onDestroyView to keep taps from reaching a fragment without a view.
        linkTaps = ReaderWebViewClient.urlEvents.events().subscribe { ProfileNavigator.openUrl(requireActivity(), null, it.url, "reader") }
        webView.loadUrl(PAGE)
        return webView
    }

    override fun onDestroyView() {
        linkTaps?.dispose()
        super.onDestroyView()
    }

    companion object {
        private const val ARG_DOCUMENT = "extra_reader_document"
        /** The plain page holding loadDocument. */
        private const val PAGE = "file:///android_asset/reader.html"

        @JvmStatic
        fun create(document: String): ReaderFragment = ReaderFragment().apply { arguments = Bundle().apply { putString(ARG_DOCUMENT, document) } }
    }
}
