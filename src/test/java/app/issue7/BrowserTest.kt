/*
 * Drives the in-app web page screen under Robolectric against the content server rule. In each
 * test the app starts a GenericFragmentActivity, and the test builds it by hand from the intent
 * the starting activity left in its shadow. The test then plays the browser's side through the
 * WebView's shadow: it calls the chrome client to report progress and the view client to follow
 * links. Every navigation away is read back from the started-activity queue, whose
 * nextStartedActivity hands out intents in the order they were started and removes each one it
 * returns.
 */
package app.issue7

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.widget.ProgressBar
import app.R
import app.issue4.Screen
import flipboard.activities.GenericFragmentActivity
import flipboard.gui.FLWebView
import flipboard.util.ProfileNavigator
import helpers.LegalLinks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.ContentServerRule
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @get:Rule
    val server = ContentServerRule()

    /** Asks the app from its home screen to [open] a page, and returns the page's screen. */
    private fun openPage(open: (android.app.Activity) -> Unit): GenericFragmentActivity {
        // Robolectric starts no activity by itself, so the intent that open fires from the home
        // screen is taken from the home's shadow and built with setup, which runs the page through
        // create, start and resume.
        val home = server.launchHome()
        open(home)
        return Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    @Test
    fun accountHelpPageLoadsWithProgressAndGetsItsHelpButton() {
        val page = openPage { ProfileNavigator.openHelp(it, null, "settings") }
        // Only the end of the loaded URL is checked, so the test does not depend on the host the
        // URL starts with.
        val web = page.findViewById<FLWebView>(R.id.browserFragmentWebView)
        val helpUrl = shadowOf(web).lastLoadedUrl
        assertTrue(helpUrl.endsWith("/help/account"))

        val progress = page.findViewById<ProgressBar>(R.id.progressbar_footer_progress)
        // Each progress report gets 200 ms of main-looper time before the bar is read, so updates
        // that are posted or delayed within that time are seen: 40 shows as 40, and reaching 100
        // leaves the bar at 0.
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(40, progress.progress)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(0, progress.progress)

        // The Help action must open a new page on the very URL the web view loaded.
        page.toolbar.find("Help")!!.performClick()
        assertEquals(helpUrl, shadowOf(page).nextStartedActivity.getStringExtra(GenericFragmentActivity.EXTRA_URL))
    }

    @Test
    fun mailtoAndOtherAppSchemesLeaveThePageWhileWebLinksStayAndOtherPagesHaveNoHelpButton() {
        val page = openPage { LegalLinks.openTerms(it) }
        val web = page.findViewById<FLWebView>(R.id.browserFragmentWebView)
        val client = shadowOf(web).webViewClient
        // The terms page's toolbar shows its title as its only text, which shows that no Help
        // action is added here.
        assertEquals(listOf("Terms of use"), page.toolbar.texts())

        // A true return means the client handled the link itself. A mailto link becomes a SENDTO
        // intent whose data is the whole link, and a tel link is passed on with its URI unchanged.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com"))
        val mail = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:help@example.com", mail.dataString)
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5551234"))
        assertEquals(Uri.parse("tel:5551234"), shadowOf(page).nextStartedActivity.data)
        // A link on the server's own web address returns false, so the web view loads it in place.
        // The null that follows shows that no intent was queued for it, and that the two earlier
        // intents were each taken off the queue.
        assertFalse(client.shouldOverrideUrlLoading(web, server.server.url() + "/legal/privacy"))
        assertNull(shadowOf(page).nextStartedActivity)
    }

    @Test
    fun articleOfferedAsAReaderDocumentOpensInTheReaderPageWhoseLinksOpenInTheBrowser() {
        val screen = Screen(server)
        // Tapping the article's card on the technology list starts the reader, whose intent is
        // built the same way as in openPage.
        screen.card(screen.list("topic/technology"), "Open source at thirty").performClick()
        val reader = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(screen.activity).nextStartedActivity).setup().get()
        // The reader has exactly one fragment, and its root view is the web view; single fails the
        // test otherwise.
        val web = reader.supportFragmentManager.fragments.single().requireView() as FLWebView
        val page = shadowOf(web).lastLoadedUrl
        assertEquals("file:///android_asset/reader.html", page)
        // The bundled asset must define loadDocument, because that is the function the client
        // calls once the page has loaded.
        assertTrue(reader.assets.open("reader.html").bufferedReader().readText().contains("function loadDocument(doc)"))

        // The page has loaded: the client hands it the document.
        shadowOf(web).webViewClient.onPageFinished(web, page)
        // The article goes in as a JSON argument to loadDocument. Only the start of the call, with
        // the title as the first field, is checked.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("loadDocument({\"title\":\"Open source at thirty\""))
        // A main-frame GET request made by hand, with a user gesture, drives the
        // shouldOverrideUrlLoading overload that takes a WebResourceRequest rather than the String
        // one used in the previous test.
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://code.example/licences")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        val browser = shadowOf(reader).nextStartedActivity
        // Reader links leave the reader for a browser-type page that carries the link as its URL.
        // The 0 is the value read if the type extra is missing.
        assertEquals(GenericFragmentActivity.TYPE_BROWSER, browser.getIntExtra(GenericFragmentActivity.EXTRA_TYPE, 0))
        assertEquals("https://code.example/licences", browser.getStringExtra(GenericFragmentActivity.EXTRA_URL))
    }
}
