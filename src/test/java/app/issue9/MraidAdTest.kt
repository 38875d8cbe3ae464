/*
 * Two Robolectric tests drive the app's ad pages against the content-server replacement that
 * ContentServerRule starts before each test. The first flips a Technology section until an MRAID
 * ad is shown, checks how it is scaled, feeds link taps and bridge calls into its WebView, expands
 * and collapses it, then counts the ad events the server logged. The second opens a search page,
 * flips to its ad, and follows the ad's verification session from tracking to finished as the page
 * closes. Time passes only through idle, which runs the main looper forward, and server.idleUntil,
 * which polls for at most five seconds.
 */
package app.issue9

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import app.issue9.AdScreens.adEvents
import app.issue9.AdScreens.find
import app.issue20.flipTo
import app.issue20.openFromSearch
import app.issue3.MainScreen
import flipboard.gui.section.FlipView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.mraid.MraidView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.ContentServerRule
import verification.VerificationSessionFactory
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MraidAdTest {
    @get:Rule
    val server = ContentServerRule()

    /**
     * Runs the main-looper tasks that fall due within the next millis; with the default of 0 it
     * runs only those already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun mraidAdShowsScaledTapsExpandsAndReportsItsImpressionOnce() {
        // Technology shown as flip pages rather than its card list.
        server.server.setSectionFlag("topic/technology", "quaraVan", false)
        val (controller, section) = AdScreens.openHomeSection(server, "Technology")
        val activity = controller.get()
        val flip = find(AdScreens.sectionPage(activity, section), FlipView::class.java).single()
        var adPage = -1
        // Tries pages in order, at most 15, and stops at the first page where a shown
        // MraidAdItemView appears; adPage stays -1 if no page has one.
        for (p in 0 until 15) {
            flip.setCurrentPage(p, false)
            // For p from 0 to 3, the p < 4 term ends the wait at once. From page 4 on, it waits up
            // to five seconds for the item ad-mraid-1 to arrive in the section.
            server.idleUntil { section.items.any { it.id == "ad-mraid-1" } || p < 4 }
            // Runs the work posted within 50 ms for the new page before visibility is checked.
            idle(50)
            if (find(flip, MraidAdItemView::class.java).any { it.isShown }) { adPage = p; break }
        }
        assertTrue("the MRAID ad is flipped to", adPage >= 0)
        // Filters on isShown because the flip view can hold ad views that are not the shown page.
        val adView = find(flip, MraidAdItemView::class.java).first { it.isShown }
        val mraid = find(adView, MraidView::class.java).single()

        // 320x480 dp does not fit the page: it is drawn scaled down, whole and centred.
        assertTrue(mraid.scaleX < 1f)
        // Equal x and y scales keep the creative's aspect ratio.
        assertEquals(mraid.scaleX, mraid.scaleY)
        // measuredHeight is the unscaled size, so measuredHeight times scaleY is the drawn height.
        // For example, 960 px at 0.5 draws 480 px, which must fit in the item view.
        assertTrue(mraid.measuredHeight * mraid.scaleY <= adView.height)

        // The creative has loaded; its links and mraid calls become the app's actions.
        val webView = mraid.webView
        val web = shadowOf(webView)
        // Calls onPageFinished directly because Robolectric's WebView loads nothing itself.
        web.webViewClient.onPageFinished(webView, "about:blank")
        val started = shadowOf(activity)
        @Suppress("DEPRECATION")
        fun tap(url: String) = assertTrue(web.webViewClient.shouldOverrideUrlLoading(webView, url))
        tap("https://acme.example/phone")
        // nextStartedActivity removes the oldest started intent, so each check reads the intent
        // from the tap just before it.
        assertEquals(Uri.parse("https://acme.example/phone"), started.nextStartedActivity.data)
        tap("tel:5550100")
        started.nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:5550100", it.dataString) }
        tap("sms:5550100")
        started.nextStartedActivity.let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("sms:5550100", it.dataString) }
        val video = "https://acme.example/phone.mp4"
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(video), "video/*"),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "player"; name = "Player" } })
        val bridge = web.getJavascriptInterface("MraidNative")
        fun mraidCall(name: String, vararg args: String) {
            // As the creative's script calls it (the bridge class is private to the view).
            bridge.javaClass.getMethod(name, *args.map { String::class.java }.toTypedArray()).apply { isAccessible = true }.invoke(bridge, *args)
            idle()
        }
        mraidCall("playVideo", video)
        started.nextStartedActivity.let { assertEquals(video, it.dataString); assertEquals("video/*", it.type) }

        // Expanded, the creative fills a full-screen dialog; back puts it back in its place.
        mraidCall("expand")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // While expanded, the WebView has been moved out of the MraidView.
        assertFalse(webView.parent === mraid)
        activity.onBackPressed()
        assertFalse(dialog.isShowing)
        assertSame(mraid, webView.parent)

        // Seen for a second: one impression, also after flipping away and back.
        idle(1100)
        // The ad is first shown for 1100 ms, then left and shown again for 1100 ms. A second
        // impression would be logged if it were not counted only once.
        flip.setCurrentPage(adPage + 1, false)
        idle(50)
        flip.setCurrentPage(adPage, false)
        idle(1100)
        // Four clicks are expected, one each for the web link, tel, sms and playVideo; expand is
        // logged as a metric, not a click.
        server.idleUntil { adEvents(server).count { it == "pixel mraid-1 impression" } == 1 && adEvents(server).count { it == "pixel mraid-1 click" } == 4 }
        val events = adEvents(server)
        assertEquals(4, events.count { it == "click click-mraid-1" })
        assertEquals(4, events.count { it == "pixel mraid-1 click" })
        assertEquals(1, events.count { it == "metric expand-mraid-1" })
        assertEquals(1, events.count { it == "metric collapse-mraid-1" })
        assertEquals(1, events.count { it == "impression imp-mraid-1" })
        assertEquals(1, events.count { it == "pixel mraid-1 impression" })
    }

    @Test
    fun aPreEmbeddedAdsVerificationSessionTracksWhileItShowsAndEndsWithItsPage() {
        val screen = MainScreen(server)
        val page = screen.openFromSearch("Phone Deals")
        val root = screen.flipTo(page, 1) { find(it, MraidAdItemView::class.java).any { ad -> ad.isShown } }
        val webView = find(root, MraidView::class.java).single().webView
        shadowOf(webView).webViewClient.onPageFinished(webView, "about:blank")
        idle(1100)
        server.idleUntil { "pixel mraid-4 impression" in adEvents(server) }
        assertTrue("pixel mraid-4 impression" in adEvents(server))

        // The ad's open session keeps tracking while it shows, and ends when its page closes.
        val session = VerificationSessionFactory.create(webView)!!
        assertEquals(VerificationSessionFactory.State.TRACKING, session.state)
        // The ad stays shown for 2000 ms before its page closes, so trackedMillis must reach at
        // least 2000.
        idle(2000)
        page.onBackPressed()
        idle()
        assertEquals(VerificationSessionFactory.State.FINISHED, session.state)
        assertTrue(session.trackedMillis >= 2000)
    }
}
