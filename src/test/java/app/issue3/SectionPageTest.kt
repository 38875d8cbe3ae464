/*
 * Checks a section's page on the home carousel. It covers subsection tabs, pull-to-refresh and its
 * usage event, and the loading-failed panel with its offline and retry states. It also covers back
 * from far down a flipped section, which returns to the top and offers to go back. Tests that
 * change global switches (real view animations, the app config) reset them in `finally`.
 */
package app.issue3

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.R
import flipboard.gui.section.FlipView
import flipboard.service.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowView
import testing.ContentServerRule

/** A section's page on the home carousel (TopicSectionContainer). */
@RunWith(RobolectricTestRunner::class)
class SectionPageTest {
    @get:Rule
    val server = ContentServerRule()

    /** The main screen with Technology shown as flip pages rather than its card list. */
    private fun flippedTechnology(): MainScreen {
        // The flag must be set before MainScreen is built, since the carousel loads its sections
        // then.
        server.server.setSectionFlag("topic/technology", "quaraVan", false)
        return MainScreen(server)
    }

    @Test
    fun aSectionPageShowsItsItemsAndSubsectionTabs() {
        val screen = MainScreen(server)
        // Position 4 is the trending section in the carousel's order.
        val page = screen.sectionPage(4).getContentContainer()
        // The loading view is removed once the items show, not just hidden.
        assertNull(page.findViewById<View>(R.id.topic_space_loading))
        val tabs = page.findViewById<ViewGroup>(R.id.topic_space_subsections_bar)
        // The first text is the selected subsection, then one per tab, so "All" appears twice.
        assertEquals(listOf("All", "All", "Science", "Space"), screen.texts(tabs))
        assertTrue(screen.texts(page).contains("Type that reads itself"))

        screen.text(tabs, "Science")!!.performClick()
        screen.idleUntil { screen.text(page, "A new moon for Saturn") != null }
        // After the tap, the selected label reads Science.
        assertEquals("Science", screen.texts(tabs).first())
    }

    @Test
    fun pullingDownReloadsTheSection() {
        // The spinner reports the end of its view animation only when drawn.
        ShadowView.setUseRealViewAnimations(true)
        try {
            val screen = flippedTechnology()
            val container = screen.sectionPage(1)
            val section = container.getSection()!!
            val loadedAt = section.lastUpdated
            val pull = screen.find<SwipeRefreshLayout>(container.getContentContainer())
            // The spinner is the refresh layout's child that is not the FlipView; `first` throws
            // if there is no such child.
            val spinner = (0 until pull.childCount).map { pull.getChildAt(it) }.first { it !is FlipView }

            // A downward drag from y 300 to 1500 pulls to refresh.
            screen.drag(screen.root, 500f, 300f, 500f, 1500f)
            assertTrue(pull.isRefreshing)
            // Thirty frames of 16 ms, about 480 ms of drawing, so the spinner's animation can
            // report its end.
            screen.drawFrames(pull, spinner, 30)
            screen.idleUntil { !pull.isRefreshing }
            assertTrue(section.lastUpdated > loadedAt)
            // `single` fails unless exactly one reload event was sent.
            val reload = server.server.usageEvents().map { it.asJsonObject }.single { it["event"].asString == "reload" }
            assertEquals("pull_down", reload["data"].asJsonObject["target_id"].asString)
        } finally {
            ShadowView.setUseRealViewAnimations(false)
        }
    }

    @Test
    fun withoutTheServerTheLoadingFailedPanelOffersToRetry() {
        val screen = MainScreen(server)
        val page = screen.sectionPage(4).getContentContainer()
        // The server stops after the page loaded, so only the subsection's load fails.
        screen.serverGone()
        screen.text(page, "Space")!!.performClick()
        screen.idleUntil { screen.text(page, "Loading failed") != null }
        assertTrue(screen.texts(page).containsAll(listOf("Something went wrong while loading. Try again.", "Retry")))

        // Offline, the panel says so.
        val manager = screen.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept so that connectivity can be restored after the offline step.
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // With no active network, the same failure is reported as offline.
        connectivity.setActiveNetworkInfo(null)
        screen.text(page, "Retry")!!.performClick()
        screen.idleUntil { screen.text(page, "You are offline") != null }

        connectivity.setActiveNetworkInfo(network)
        // The server answers again at a new address, so Retry can load the Space subsection.
        screen.serverBack()
        screen.text(page, "Retry")!!.performClick()
        screen.idleUntil { screen.text(page, "Building on the moon") != null }
        // Retry is gone once the items load.
        assertNull(screen.text(page, "Retry"))
    }

    @Test
    fun backFromFarDownOffersToContinueWhereYouLeftOff() {
        val screen = flippedTechnology()
        val page = screen.sectionPage(1)
        val section = page.getSection()!!
        val flips = screen.find<FlipView>(page.getContentContainer())
        // Flips load the next items as they near the end (6 items a page).
        repeat(4) {
            screen.drag(screen.root, 500f, 1500f, 500f, 300f)
            screen.idleUntil { !section.isLoading }
            screen.settle()
        }
        val farDown = flips.currentPage
        // Beyond page 6, the back press below has far to go back.
        assertTrue(farDown > 6)

        // The app's own snackbar: the user-comms service is off in this configuration.
        val config = AppSettings.getConfig()
        // Turned off again in `finally`, so the config does not keep the flag if the back press
        // throws.
        config.disableUserCommsApi = true
        try {
            screen.activity.onBackPressed()
            screen.settle()
        } finally {
            config.disableUserCommsApi = false
        }
        // Back returns to the top instead of leaving the screen.
        assertEquals(0, flips.currentPage)
        assertTrue(screen.texts(screen.root).contains("Scrolled to top"))
        screen.text(screen.root, "Go back")!!.performClick()
        screen.settle()
        // Go back restores the exact page reached before.
        assertEquals(farDown, flips.currentPage)
        assertFalse(screen.activity.isFinishing)
    }
}
