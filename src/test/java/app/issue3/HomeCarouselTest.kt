/*
 * Checks the home carousel's adapter and behaviour. It covers the section and title of each page,
 * swiping and the title slider, and back handling on a flipped page. It also covers restoring the
 * shown page after a recreation, and ignoring a saved state that is too old.
 */
package app.issue3

import android.os.Bundle
import android.os.Looper
import app.carousel.HomeCarouselAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.ContentServerRule
import java.time.Duration
import kotlin.math.abs

/** The home tab's carousel: the cover stories, one page per favourite, the create-board page. */
@RunWith(RobolectricTestRunner::class)
class HomeCarouselTest {
    @get:Rule
    val server = ContentServerRule()

    /**
     * The cast fails if the carousel holds any other adapter.
     */
    private val MainScreen.pages get() = carousel.adapter as HomeCarouselAdapter

    @Test
    fun pagesFollowTheFavouritesAndASwipeMovesPagesAndTitles() {
        val screen = MainScreen(server)
        val pages = screen.pages
        // Six pages: five sections, then one with no section (the create-board page).
        assertEquals(listOf("auth/flipboard/coverstories", "topic/technology", "topic/travel", "topic/food", "dynamic/trending", null),
                (0 until pages.count).map { pages.getSectionAt(it)?.remoteId })
        // Section titles are upper case; the first and last pages have their own titles.
        assertEquals(listOf("For You", "TECHNOLOGY", "TRAVEL", "FOOD", "TRENDING", "Your passions"), (0 until pages.count).map { pages.getTitle(it) })

        // The neighbouring page has its items before the swipe.
        screen.idleUntil { pages.getPageContent(1)?.getFeedItems()?.isNotEmpty() == true }
        screen.settle()
        // A right-to-left drag, from x 900 to 100, moves to the next page.
        screen.drag(screen.carousel, 900f, 800f, 100f, 800f)
        assertEquals(1, screen.carousel.currentItem)
        // The swiped-to page's title slides to the centre of the title slider, fully shown; the first one fades.
        val title = screen.titles.getChildAt(1)
        // Distance from the title's centre to the slider's centre. For example, with a slider 1080
        // wide (centre 540), a title at left 400 with translation 0 and width 280 is 0 off centre.
        fun offCentre() = abs(title.left + title.translationX + title.width / 2f - screen.titles.width / 2f)
        screen.idleUntil { offCentre() < 5f }
        assertTrue(offCentre() < 5f)
        assertTrue(title.alpha > 0.95f && screen.titles.getChildAt(0).alpha < 0.5f)
    }

    @Test
    fun backResetsAFlippedPageThenGoesToTheFirstPage() {
        // Set before MainScreen is built, so Technology loads as flip pages and the drag below
        // flips it.
        server.server.setSectionFlag("topic/technology", "quaraVan", false)
        val screen = MainScreen(server)
        val page = screen.sectionPage(1)
        // An upward drag, from y 1500 to 1100, flips the page, which is then no longer ready to
        // resume.
        screen.drag(screen.root, 500f, 1500f, 500f, 1100f)
        screen.settle()
        assertFalse(page.isReadyToResume())

        // The first back only resets the flipped page; the carousel stays on item 1.
        screen.activity.onBackPressed()
        screen.settle()
        assertTrue(page.isReadyToResume())
        assertEquals(1, screen.carousel.currentItem)
        // Below the configured threshold (item 10) nothing offers to go back.
        assertFalse(screen.texts(screen.root).contains("Scrolled to top"))

        // The second back moves to the first page, and only a third one finishes the activity.
        screen.activity.onBackPressed()
        screen.settle()
        assertEquals(0, screen.carousel.currentItem)
        assertFalse(screen.activity.isFinishing)

        screen.activity.onBackPressed()
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun theShownSectionSurvivesARecreationButNotAStaleState() {
        val screen = MainScreen(server)
        screen.carousel.currentItem = 4
        screen.settle()

        // The page may come back after the adapter fills, hence the wait.
        screen.controller.recreate()
        screen.idleUntil { screen.carousel.currentItem == 4 }
        assertEquals("dynamic/trending", screen.pages.getSectionAt(screen.carousel.currentItem)?.remoteId)

        val state = Bundle()
        // State saved after item 4 was shown.
        screen.controller.saveInstanceState(state)
        // Older than the server's maxStateRestoreAgeSeconds (1800).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        // The new screen starts from LaunchActivity again and passes the stale state to the
        // carousel's activity.
        val later = MainScreen(server, state)
        later.settle()
        // Too old a state is ignored, and the carousel starts at page 0.
        assertEquals(0, later.carousel.currentItem)
    }
}
