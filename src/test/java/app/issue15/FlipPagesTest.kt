package app.issue15

import android.widget.EditText
import app.issue3.MainScreen
import flipboard.gui.section.FlipView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.ContentServerRule

/**
 * Flip pages and the search tab on the main screen, flipped and re-created as a user would, on a
 * display of the size MainScreen lays the screen out at (1080×1920).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class FlipPagesTest {
    @get:Rule
    val server = ContentServerRule()

    /** The main screen with Technology (6 items a load) as flip pages. */
    private fun flippedTechnology(): MainScreen {
        server.server.setSectionFlag("topic/technology", "quaraVan", false)
        return MainScreen(server)
    }

    private fun MainScreen.flips() = find<FlipView>(sectionPage(1).getContentContainer())

    /** One drag up the screen, and what follows it settled. */
    private fun MainScreen.flipOnce() {
        drag(root, 500f, 1500f, 500f, 300f)
        idleUntil { !sectionPage(1).getSection()!!.isLoading }
        settle()
    }

    @Test
    fun oneDragFlipsOnePage() {
        val screen = flippedTechnology()
        val flips = screen.flips()
        for (page in 1..3) {
            screen.flipOnce()
            assertEquals(page, flips.currentPage)
        }
    }

    @Test
    fun aFlipSectionComesBackAtItsPageBeyondTheFirstItems() {
        val screen = flippedTechnology()
        val flips = screen.flips()
        repeat(9) { screen.flipOnce() }
        assertEquals(9, flips.currentPage)

        screen.controller.recreate()
        val again = screen.flips()
        screen.idleUntil { again.currentPage == 9 }
        screen.settle()
        assertEquals(9, again.currentPage)
        assertTrue(screen.sectionPage(1).getFeedItems()!!.size > 9)
    }

    @Test
    fun theSearchTabKeepsItsQueryWhenTheScreenIsRecreated() {
        val screen = MainScreen(server)
        screen.tabs.getChildAt(2).performClick()
        screen.find<EditText>(screen.shownTab).setText("spa")
        screen.idleUntil { screen.text(screen.shownTab, "Space") != null }

        screen.controller.recreate()
        screen.idleUntil { screen.text(screen.shownTab, "Space") != null }
        assertEquals(listOf("spa", "Space"), screen.texts(screen.shownTab))
    }
}
