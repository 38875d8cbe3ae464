/*
 * Drives the bottom navigation through MainScreen. Tabs are clicked by child index: 0 home, 1
 * contents, 2 search, 3 notifications, 4 profile. Each test checks the page model's current page,
 * the active tab's bottom line, the shown tab's texts, or the usage events and state the content
 * server recorded. Several tests stop the server midway with `serverGone` to check the error or
 * unread states.
 */
package app.issue3

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.tile.SectionTileView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.ContentServerRule

/** The bottom navigation and the pages of its tabs (home, contents, search, notifications, profile). */
@RunWith(RobolectricTestRunner::class)
class BottomNavTest {
    @get:Rule
    val server = ContentServerRule()

    /**
     * JUnit builds a new instance for each test method, so this is the start of the running test.
     * `tabEvents` drops anything timed earlier.
     */
    private val testStart = System.currentTimeMillis()

    /** The tab events of this test (a failed send of an earlier one may come again). */
    private fun tabEvents() = server.server.usageEvents().map { it.asJsonObject }
            .filter { it["event"].asString == "tap_action" && it["data"].asJsonObject["type"]?.asString == "home_tab" }
            .filter { it["time"].asLong >= testStart }.sortedBy { it["time"].asLong }
            .map { it["data"].asJsonObject["method"].asString }

    /**
     * Only VISIBLE counts as active: a tab whose line is GONE or INVISIBLE is inactive.
     */
    private fun View.tabActive() = findViewById<View>(R.id.bottom_nav_view_bottom_line).visibility == View.VISIBLE

    @Test
    fun eachTabShowsItsPageAndTheCurrentTabResumes() {
        val screen = MainScreen(server)
        assertEquals(0, screen.activity.model.currentPage)
        assertTrue(screen.tabs.getChildAt(0).tabActive())

        // Each tap moves to a different tab, ending back on home. That gives five tab switches and
        // so five events, in this order.
        for (tab in listOf(1, 2, 3, 4, 0)) {
            screen.tabs.getChildAt(tab).performClick()
            screen.settle()
            assertEquals(tab, screen.activity.model.currentPage)
            assertTrue(screen.tabs.getChildAt(tab).tabActive())
        }
        // Events reach the server asynchronously. `tabEvents` sorts them by time, so their order
        // matches the taps.
        screen.idleUntil { tabEvents().size == 5 }
        assertEquals(listOf("toc", "search", "notifications", "profile", "home"), tabEvents())

        // Home tapped again while on a later page: back to its start, and no usage event.
        screen.carousel.currentItem = 2
        screen.settle()
        screen.tabs.getChildAt(0).performClick()
        screen.settle()
        assertEquals(0, screen.carousel.currentItem)
        // Still five: the repeated home tap scrolled the carousel back to 0 but sent nothing.
        assertEquals(5, tabEvents().size)
    }

    @Test
    fun backOnAnotherTabReturnsHome() {
        val screen = MainScreen(server)
        screen.tabs.getChildAt(2).performClick()
        screen.activity.onBackPressed()
        assertEquals(0, screen.activity.model.currentPage)
        // Back from a non-home tab only switches tabs; it does not finish the activity.
        assertFalse(screen.activity.isFinishing)
    }

    @Test
    fun searchFindsSectionsAndAnEmptyQueryShowsNothing() {
        val screen = MainScreen(server)
        screen.tabs.getChildAt(2).performClick()
        // `find` takes the first shown EditText under the shown tab and throws if there is none.
        val box = screen.find<EditText>(screen.shownTab)
        box.setText("spa")
        screen.idleUntil { screen.text(screen.shownTab, "Space") != null }
        // The box's own text comes first in layout order, then the result.
        assertEquals(listOf("spa", "Space"), screen.texts(screen.shownTab))

        box.setText("zzz")
        screen.idleUntil { screen.text(screen.shownTab, "Space") == null }
        assertEquals(listOf("zzz", "No results for \"zzz\""), screen.texts(screen.shownTab))

        box.setText("")
        // An empty query leaves nothing: the empty box text is filtered out as blank, so no result
        // or message is shown.
        screen.idleUntil { screen.texts(screen.shownTab).isEmpty() }
        assertEquals(emptyList<String>(), screen.texts(screen.shownTab))
    }

    @Test
    fun searchWithoutServerSaysSo() {
        val screen = MainScreen(server)
        screen.tabs.getChildAt(2).performClick()
        // The server stops after the tab opens but before typing, so only the search request
        // fails.
        screen.serverGone()
        screen.find<EditText>(screen.shownTab).setText("space")
        // The error is read from the app's resources, so the check follows its wording.
        val error = screen.activity.getString(R.string.error_no_server)
        screen.idleUntil { screen.text(screen.shownTab, error) != null }
        assertEquals(listOf("space", error), screen.texts(screen.shownTab))
    }

    @Test
    fun unreadCountShowsOnTheTabAndClearsWhenRead() {
        val screen = MainScreen(server)
        val dot = screen.tabs.getChildAt(3).findViewById<View>(R.id.bottom_nav_view_dot)
        // The unread dot shows once the notification count has loaded at start.
        screen.idleUntil { dot.visibility == View.VISIBLE }

        screen.tabs.getChildAt(3).performClick()
        screen.idleUntil { dot.visibility == View.GONE }
        assertEquals("Welcome: Your home is ready: swipe through your favourite topics", screen.texts(screen.shownTab)[1])
        // Opening the tab also resets the count in the server's own state for user "0", not just
        // the dot.
        assertEquals(0, server.server.state().getAsJsonObject("users").getAsJsonObject("0")["notificationCount"].asInt)
    }

    @Test
    fun notificationsWithoutServerStayUnread() {
        val screen = MainScreen(server)
        val dot = screen.tabs.getChildAt(3).findViewById<View>(R.id.bottom_nav_view_dot)
        screen.idleUntil { dot.visibility == View.VISIBLE }
        screen.serverGone()
        screen.tabs.getChildAt(3).performClick()
        val error = screen.activity.getString(R.string.error_no_server)
        screen.idleUntil { screen.text(screen.shownTab, error) != null }
        // The failed load leaves the dot shown, so the notifications stay unread.
        assertEquals(View.VISIBLE, dot.visibility)
    }

    @Test
    fun contentsAndProfileListTheUsersSections() {
        val screen = MainScreen(server)
        val sections = listOf("Cover Stories", "Technology", "Travel", "Food")
        screen.tabs.getChildAt(1).performClick()
        val grid = screen.find<RecyclerView>(screen.shownTab)
        // `childCount` counts the attached tiles; all four sections fit, so each is laid out.
        screen.idleUntil { grid.childCount == sections.size }
        assertEquals(sections, (0 until grid.childCount).map { (grid.getChildAt(it) as SectionTileView).section!!.title })
        assertEquals(listOf("Contents") + sections, screen.texts(screen.shownTab))

        screen.tabs.getChildAt(4).performClick()
        screen.idleUntil { screen.text(screen.shownTab, "Guest") != null }
        // The profile page lists the same sections as the contents grid, after its header texts
        // and the user's name.
        assertEquals(listOf("Profile", "Settings", "Guest") + sections, screen.texts(screen.shownTab))
    }

    @Test
    fun aContentsTileBoundToAnotherSectionIgnoresTheLoadOfItsFormerOne() {
        val screen = MainScreen(server)
        screen.tabs.getChildAt(1).performClick()
        val grid = screen.find<RecyclerView>(screen.shownTab)
        screen.idleUntil { grid.childCount == 4 }
        val tile = grid.getChildAt(1) as SectionTileView
        val technology = tile.section!!
        screen.idleUntil { !technology.isLoading() }
        val loadedAt = technology.lastUpdated

        // Technology's page opens and loads; meanwhile the grid binds the tile, still shown, to Travel.
        tile.performClick()
        // Binding the holder by hand changes what the attached tile shows without recycling it, so
        // the same view stays on screen.
        grid.adapter!!.bindViewHolder(grid.getChildViewHolder(tile), 2)
        // A later `lastUpdated` shows that a new load of Technology finished, not just the first
        // one.
        screen.idleUntil { technology.lastUpdated > loadedAt && !technology.isLoading() }
        screen.settle()
        // The tile is still attached, so the finished load could still have reached it.
        assertTrue(tile.isAttachedToWindow)
        assertEquals("Travel", tile.findViewById<TextView>(R.id.tile_title).text.toString())
    }
}
