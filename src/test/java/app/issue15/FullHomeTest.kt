/*
 * Checks that following a section is refused once home holds the configured maximum. The config
 * caps favourites at two, for a user whose home already has two. The Follow tap must raise a
 * dialog whose first text is Home is full. The server's users state must come out unchanged, and
 * Follow must be offered again.
 */
package app.issue15

import app.issue3.MainScreen
import app.issue5.Home
import app.issue5.Home.Companion.click
import app.issue5.Home.Companion.texts
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import testing.ContentServerRule

@RunWith(RobolectricTestRunner::class)
class FullHomeTest {
    @get:Rule
    val server = ContentServerRule()

    @Test
    fun followingAtAFullHomeShowsHomeIsFullAndTheServerKeepsTheHome() {
        // Ben's home holds two sections: full at two.
        server.server.setConfig("app", "maxFavoritesCount", 2)
        Home.signIn(server, "ben@example.com", "secret2")
        val screen = MainScreen(server)
        val page = screen.sectionPage(2).getContentContainer()
        screen.idleUntil { screen.text(page, "Follow") != null }
        // Captured before the tap, so the comparison after it shows that the refused follow wrote
        // nothing to any user.
        val users = server.server.state().getAsJsonObject("users")

        click(page, "Follow")
        server.idleUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && "Home is full" in texts(it.window!!.decorView) } == true }
        assertEquals("Home is full", texts(ShadowDialog.getLatestDialog().window!!.decorView).first())
        assertEquals(users, server.server.state().getAsJsonObject("users"))
        // The button returns to Follow rather than to a followed state.
        screen.idleUntil { screen.text(page, "Follow") != null }
    }
}
