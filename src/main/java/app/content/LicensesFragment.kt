/*
 * Shows licenses.html from the app's bundled assets in a WebView built in code rather than
 * inflated. The companion newInstance returns a new fragment.
 */
package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

/**
 * Fragment that shows licenses.
 */
class LicensesFragment : PageTrackingFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val webView = WebView(inflater.context)
        webView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        webView.loadUrl("file:///android_asset/licenses.html")
        return webView
    }

    companion object {
        @JvmStatic
        fun newInstance(): LicensesFragment {
            return LicensesFragment()
        }
    }
}
