/*
 * Exercises topic boards created from the carousel's last page and the topic picker sheet. A tap
 * while signed out leads through log-in to a new board, and search narrows the suggestions. Done
 * saves the picked topics to the board, while Cancel with unsaved picks asks before discarding. An
 * empty pick is refused, and a full home shows an alert whose Manage Home opens edit home. Each
 * test reads its results from the UI (sheet texts, toasts, dialogs) and from the server's stored
 * state for user record 1001. Waits on server.idleUntil come before checks that depend on a server
 * reply.
 */
package app.issue5

import android.view.View
import app.R
import app.carousel.TopicPickerSheet
import app.issue5.Home.Companion.click
import app.issue5.Home.Companion.stored
import app.issue5.Home.Companion.texts
import flipboard.gui.FLSearchEditText
import flipboard.io.TopicRegistry
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import testing.ContentServerRule

@RunWith(RobolectricTestRunner::class)
class TopicBoardTest {
    @get:Rule
    val server = ContentServerRule()

    @Test
    fun aNewUserLogsInAndCreatesABoardFromTheLastCarouselPage() {
        val home = Home(server)
        home.tapOnLastPage("#Design")
        // Because no one is signed in, the tap shows a dialog whose "Log in" leads to the log-in
        // form. The board is stored only after that log-in.
        click(home.dialog().window!!.decorView, "Log in")
        home.logIn("ada@example.com", "secret1")
        server.idleUntil { "Design" in home.titles() }
        // The same board appears in two forms: "board-1" in the stored boards and "board/1001/1"
        // in the stored favorites.
        assertEquals(listOf("board-1"), stored(server, "1001", "boards"))
        assertTrue("board/1001/1" in stored(server, "1001", "favorites"))

        home.settle() // the carousel moves to the new board and opens its topic sheet
        server.idleUntil { "About Design" in texts(home.sheet()) }
        assertEquals("Personalize #Design", texts(home.sheet()).first())
    }

    @Test
    fun searchNarrowsTheSuggestionsAndDoneSavesThePickedTopicToTheBoard() {
        Home.signIn(server, "ada@example.com", "secret1")
        val home = Home(server)
        home.tapOnLastPage("#Design")
        server.idleUntil { "Design" in home.titles() }
        home.settle()
        server.idleUntil { "About Design" in texts(home.sheet()) }
        assertTrue(texts(home.sheet()).containsAll(listOf("Space", "Gadgets", "Photography")))

        val search = home.sheet().findViewById<FLSearchEditText>(R.id.topic_customize_search_bar)
        // The field gets focus before the query is typed, as it would when a user taps it.
        search.requestFocus()
        search.setText("spa")
        val cloud = home.sheet().findViewById<View>(R.id.topic_customize_picker)
        server.idleUntil { "Space" in texts(cloud) }
        // With the query "spa", the cloud shows only the field's hint and Space.
        assertEquals(listOf("Search for a topic", "Space"), texts(cloud))
        click(cloud, "Space")
        click(home.sheet(), "Done")
        server.idleUntil { !home.activity.bottomSheetLayout.isSheetShowing }
        val board = server.server.state().getAsJsonObject("boards").getAsJsonObject("board-1")
        // The board keeps the topic it was created for and adds the picked one after it.
        assertEquals(listOf("topic/design", "topic/space"), board.getAsJsonArray("subsections").map { it.asString })
        assertEquals("Topics updated", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingWithUnsavedPicksAsksToDiscard() {
        Home.signIn(server, "ada@example.com", "secret1")
        val home = Home(server)
        TopicPickerSheet.show(home.activity, Home.section("topic/technology"), UsageEvent.MethodEventData.cover, "test")
        server.idleUntil { "Gadgets" in texts(home.sheet()) }
        click(home.sheet(), "Artificial Intelligence")
        click(home.sheet(), "Cancel")
        // While the discard confirmation is up, the sheet is hidden with GONE rather than
        // dismissed. Discard then closes it, and no board is stored.
        assertEquals(View.GONE, home.sheet().visibility)
        assertEquals(listOf("Discard changes?", "Your changes will be lost.", "Cancel", "Discard"), texts(home.dialog().window!!.decorView))
        click(home.dialog().window!!.decorView, "Discard")
        assertFalse(home.activity.bottomSheetLayout.isSheetShowing)
        assertEquals(emptyList<String>(), stored(server, "1001", "boards"))
    }

    @Test
    fun anEmptyPickCantBeSaved() {
        Home.signIn(server, "ada@example.com", "secret1")
        val home = Home(server)
        TopicPickerSheet.show(home.activity, Home.section("topic/photography"), UsageEvent.MethodEventData.cover, "test")
        server.idleUntil { "Space" in texts(home.sheet()) }
        // Done with no topic picked keeps the sheet open, shows a toast and stores no board.
        click(home.sheet(), "Done")
        assertEquals("Select at least one topic", ShadowToast.getTextOfLatestToast())
        assertTrue(home.activity.bottomSheetLayout.isSheetShowing)
        assertEquals(emptyList<String>(), stored(server, "1001", "boards"))
    }

    @Test
    fun aBoardForAFullHomeShowsTheFavoritesFullAlertWhoseManageOpensEditHome() {
        Home.signIn(server, "ada@example.com", "secret1")
        // These seven topics bring the stored favorites to the 10 that the last assertion expects.
        // A further board from the carousel then hits the "Home is full" alert.
        for (topic in listOf("travel", "food", "design", "photography", "space", "gadgets", "ai")) {
            TopicRegistry.addSectionToHome(Home.section("topic/$topic"), "test").blockingFirst()
        }
        val home = Home(server)
        home.tapOnLastPage("#Space")
        click(home.dialogWith("Home is full").window!!.decorView, "Manage Home")
        server.idleUntil { texts(home.dialog().window!!.decorView).firstOrNull() == "10 of 10 sections on Home" }
        // Manage Home opens edit home without adding the board, so the favorites stay at 10.
        assertEquals(10, stored(server, "1001", "favorites").size)
    }
}
