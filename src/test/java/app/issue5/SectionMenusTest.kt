/*
 * Checks that the section and magazine overflow menus, shown on a bare ActionMenu, act on the
 * section they were given. It also checks that the members sheet lists a magazine's members and
 * closes on back. The user is signed in before each test, and the favorites looked up by title
 * come from TopicRegistry after that sign-in. A counter shared by both menus' callbacks shows that
 * each selection callback fires.
 */
package app.issue5

import androidx.appcompat.app.AlertDialog
import app.carousel.SectionSheets
import app.carousel.showMagazineActions
import app.carousel.showSectionActions
import app.issue5.Home.Companion.click
import app.issue5.Home.Companion.stored
import app.issue5.Home.Companion.texts
import flipboard.gui.ActionMenu
import flipboard.io.TopicRegistry
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.ContentServerRule

@RunWith(RobolectricTestRunner::class)
class SectionMenusTest {
    @get:Rule
    val server = ContentServerRule()

    @Before
    fun signIn() = Home.signIn(server, "ada@example.com", "secret1")

    @Test
    fun sectionAndMagazineMenusActOnTheSectionTheyWereOpenedFor() {
        val home = Home(server)
        val technology = TopicRegistry.favorites().single { it.title == "Technology" }
        val picks = TopicRegistry.favorites().single { it.title == "Ada's Picks" }
        // Both menus' callbacks increment this, and the final assertion expects 2, one per menu.
        var selected = 0

        val sectionMenu = ActionMenu(home.activity)
        sectionMenu.showSectionActions(home.activity, technology, MethodEventData.overflow_menu, "test") { selected++ }
        assertEquals(listOf("Options for Technology"), texts(sectionMenu))
        click(sectionMenu, "Options for Technology")
        assertEquals("Personalize #Technology", texts(home.sheet()).first())
        // The sheet is dismissed so the magazine menu's dialog is the next one the test reads.
        home.activity.bottomSheetLayout.dismissSheet()

        val magazineMenu = ActionMenu(home.activity)
        magazineMenu.showMagazineActions(home.activity, picks, MethodEventData.overflow_menu, "test") { selected++ }
        click(magazineMenu, "Options for Ada's Picks")
        val options = home.dialog() as AlertDialog
        assertEquals(listOf("Ada's Picks", "Invite contributors", "Remove from home"), texts(options.window!!.decorView))
        // Clicking position 1 removes the magazine from home, as the wait on the stored favorites
        // and the assertion below bear out. The stored favorites then keep only the two topics.
        options.listView.performItemClick(options.listView.getChildAt(1), 1, 1)
        server.idleUntil { "sid/ada/magazine/1" !in stored(server, "1001", "favorites") }
        assertEquals(listOf("topic/science", "topic/technology"), stored(server, "1001", "favorites"))
        assertEquals(2, selected)
    }

    @Test
    fun theMembersSheetListsTheMagazinesMembersAndBackClosesIt() {
        val home = Home(server)
        SectionSheets.showMembersSheet(home.activity, TopicRegistry.favorites().single { it.title == "Ada's Picks" }, "test")
        server.idleUntil { "Ben Writer" in texts(home.sheet()) }
        assertEquals(listOf("Ada's Picks", "Ada Reader", "Ben Writer"), texts(home.sheet()))
        // Back is expected to close only the sheet, leaving the activity running.
        home.activity.onBackPressed()
        assertFalse(home.activity.bottomSheetLayout.isSheetShowing)
        assertTrue(!home.activity.isFinishing)
    }
}
