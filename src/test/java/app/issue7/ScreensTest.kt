/*
 * Checks three screens that need little setup: the bundled licences page reached from About, a
 * section's more-videos list, and the impressions ViewTracker records as screens resume and pause.
 * openLicences clicks the Licenses entry on a new AboutActivity. It returns the controller of the
 * page that click starts, so callers can recreate or pause that page.
 */
package app.issue7

import android.webkit.WebView
import app.content.LicensesFragment
import app.content.VideoListView
import flipboard.activities.AboutActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.ProfileActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.ContentServerRule
import zh.ViewTracker

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val server = ContentServerRule()

    private fun openLicences() = Robolectric.buildActivity(AboutActivity::class.java).setup().get().let { about ->
        about.window.decorView.find("Licenses")!!.performClick()
        Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(about).nextStartedActivity).setup()
    }

    @Test
    fun licencesPageShowsTheBundledLicencesAndStaysOnRecreate() {
        val licences = openLicences()
        // The page's only fragment must load the bundled licences asset.
        assertEquals("file:///android_asset/licenses.html",
                shadowOf(licences.get().supportFragmentManager.fragments.single().view as WebView).lastLoadedUrl)
        // Each library name doubles as its own assertion message, so a failure names the entry
        // that is missing.
        val page = licences.get().assets.open("licenses.html").reader().readText()
        listOf("AndroidX", "Material Components", "RxJava", "OkHttp", "Gson", "Adjust", "App Center", "InMobi")
                .forEach { assertTrue(it, it in page) }

        // After recreate there is still exactly one fragment, a LicensesFragment whose view is
        // attached to the window.
        licences.recreate()
        val shown = licences.get().supportFragmentManager.fragments.single()
        assertTrue(shown is LicensesFragment && shown.view!!.isAttachedToWindow)
    }

    @Test
    fun moreVideosPageInAsTheListShowsAndATapPlaysThatVideo() {
        val home = server.launchHome()
        // The list is made the home activity's content and subscribed by hand. Waiting for its
        // last expected text means all of its rows have loaded.
        val videos = VideoListView(home, FlipboardManager.instance.user.findSection("topic/technology")!!, null, "layout", null)
        home.setContentView(videos.recyclerView)
        videos.subscribe()
        server.idleUntil { "Acme Watch" in videos.recyclerView.texts() }

        assertEquals(listOf("More from Technology", "Inside a server farm", "video.example", "Acme Watch"), videos.recyclerView.texts())
        videos.recyclerView.row("Inside a server farm").performClick()
        // Tapping a video row starts a viewer intent with a video type and the video's URL on the
        // server.
        val play = shadowOf(home).nextStartedActivity
        assertEquals("video/*", play.type)
        assertEquals(server.server.url() + "/videos/farm.mp4", play.dataString)
    }

    @Test
    fun fragmentScreensReportThemselvesShownAndHiddenAsTheyResumeAndPause() {
        server.launchHome()
        // Each screen is paused straight after setup, and the last two impressions must carry
        // these two view names, in this order.
        openLicences().pause()
        Robolectric.buildActivity(ProfileActivity::class.java).setup().pause()

        assertEquals(listOf("WebView", "LinearLayout"), ViewTracker.impressions().takeLast(2).map { it.viewName })
    }
}
