/*
 * Shows the URL passed in its arguments in a web view and hands external-scheme and mailto links
 * to other apps instead of loading them. It drives a progress bar from load progress and submits
 * first-launch enter and exit usage events for the terms, privacy and account-help pages. create()
 * stores the URL in the arguments. onCreate then classifies the URL into pageType, which
 * onActivityCreated (help button) and onDestroy (exit event) read later. onCreateView wires both
 * web clients before loading the page.
 */
package app.content

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import app.R
import app.ui.ActivityUtil
import util.DisplayUtil
import flipboard.gui.BaseWebChromeClient
import flipboard.gui.FLWebView
import flipboard.service.AppSettings
import flipboard.toolbox.usage.UsageEvent

class BrowserFragment : PageTrackingFragment() {

    /**
     * Null means the page is untracked; it decides both the usage events and whether the help
     * toolbar button appears.
     */
    private var pageType: String? = null

    /**
     * Returns true when the link was sent elsewhere, so the web view skips it. For example, a
     * mailto: link starts an ACTION_SENDTO activity and yields true, while a scheme outside both
     * branches yields false and loads in place.
     */
    private fun handleUri(context: Context, uri: Uri): Boolean {
        when (uri.scheme) {
            in FLWebView.externalSchemes -> DisplayUtil.openUri(context, uri)
            "mailto" -> {
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.type = "text/html"
                intent.data = uri
                context.startActivity(intent)
            }
            else -> return false
        }
        return true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // onCreate has already run, so pageType is set; without a suitable activity or toolbar
        // container nothing is added.
        if (pageType == "forget_username_pwd") {
            val activity = flipboardActivityOrNull ?: return
            activity.toolbarContainer()?.apply {
                // Inflated without attaching and then added explicitly, so the container's layout
                // params still apply.
                val button = LayoutInflater.from(requireContext()).inflate(R.layout.toolbar_text_button, this, false) as TextView
                button.setText(R.string.help)
                button.setOnClickListener { ActivityUtil.openHelp(activity, "detail") }
                addView(button)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The first matching rule wins: terms and privacy need an exact match, while account help
        // matches by prefix, so any page under that URL counts.
        val url: String = arguments!!.getString("extra_url").orEmpty()
        // Only these pages are tracked during first launch
        pageType = when {
            url == AppSettings.config().termsOfUseURLString -> "tos"
            url == AppSettings.config().privacyPolicyURLString -> "privacy_policy"
            url.startsWith(AppSettings.config().accountHelpURLString) -> "forget_username_pwd"
            else -> null
        }

        if (pageType != null) {
            // Paired with the exit event in onDestroy, both carrying the same type.
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, pageType)
                    .submit()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.fragment_browser, container, false)

        val progressBar = v.findViewById<ProgressBar>(R.id.progressbar_footer_progress)
        val webView = v.findViewById<FLWebView>(R.id.browserFragmentWebView)
        webView.setWebChromeClient(ProgressChromeClient(progressBar, this))
        webView.setWebViewClient(object : WebViewClient() {

            // Resets the bar after the base handling, so a failed load does not leave partial
            // progress showing.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) =
                    super.onReceivedError(view, request, error).also {
                        progressBar.progress = 0
                    }

            // Older string-based callback; both overloads go through handleUri, so links behave
            // the same whichever one the platform calls.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                return handleUri(view.context, uri)
                        || super.shouldOverrideUrlLoading(view, url)
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    handleUri(view.context, request.url)
                            || super.shouldOverrideUrlLoading(view, request)
        })
        // Unlike onCreate, which falls back to an empty string, a missing URL throws here.
        webView.loadUrl(requireNotNull(arguments?.getString("extra_url")))
        return v
    }

    override fun onDestroy() {
        super.onDestroy()

        if (pageType != null) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, pageType)
                    .submit()
        }
    }

    /**
     * Mirrors page load progress onto the bar and finishes the hosting activity when the page
     * closes its window.
     */
    class ProgressChromeClient(private val progressBar: ProgressBar, private val fragment: BrowserFragment) : BaseWebChromeClient() {

        // Clears the bar once loading has reached the end
        val animationListener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Each progress change starts its own animator with this listener, so only an
                // animation ending at 100 clears the bar; one ending at, say, 60 leaves it in
                // place.
                if (progressBar.progress == 100) {
                    progressBar.progress = 0
                }
            }
        }

        override fun onCloseWindow(window: WebView) {
            fragment.activity?.finish()
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Eases from the current value to newProgress over 100 ms, so a jump from 30 to 80
            // slides rather than snaps.
            ObjectAnimator.ofInt(progressBar, "progress", newProgress).apply {
                duration = 100
                interpolator = DecelerateInterpolator()
                addListener(animationListener)
            }.start()
        }
    }

    companion object {
        @JvmStatic
        fun create(url: String, navFrom: String): BrowserFragment {
            val fragment = BrowserFragment()
            val args = Bundle().also {
                // onCreate and onCreateView both read the page URL from this key.
                it.putString("extra_url", url)
                it.putString("extra_nav_from", navFrom)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
