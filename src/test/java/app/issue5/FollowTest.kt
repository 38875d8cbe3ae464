/*
 * Checks following a section from a FollowButton added to the main screen, and the add-to-home
 * offer after following from an action menu. Signed-out tests tap the button, then call
 * Home.logIn, which runs the login screen the tap started and returns its result to the main
 * screen, then wait for user "1001"'s lists on the server. The button's state is read from its
 * ViewFlipper's displayed child, 1 after following and 0 after unfollowing, as asserted.
 */
package app.issue5

import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import app.R
import app.carousel.showSectionActions
import app.issue5.Home.Companion.click
import app.issue5.Home.Companion.stored
import app.issue5.Home.Companion.texts
import flipboard.gui.ActionMenu
import flipboard.gui.FollowButton
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.ContentServerRule

@RunWith(RobolectricTestRunner::class)
class FollowTest {
    /**
     * JUnit reads the rule through its public getter.
     */
    @get:Rule
    val server = ContentServerRule()

    @Test
    fun aSignedOutUserLogsInToFollowAndUnfollowsAfterConfirming() {
        val home = Home(server)
        val button = followButton(home, Home.section("topic/design"), requireAccount = true)
        // Signed out with an account required, this tap starts the login screen that logIn then
        // completes.
        button.findViewById<View>(R.id.follow_button).performClick()
        home.logIn("ada@example.com", "secret1")
        // The follow lands on the server only after sign-in, so the wait is on the stored
        // favourites.
        server.idleUntil { "topic/design" in stored(server, "1001", "favorites") }
        assertTrue("topic/design" in stored(server, "1001", "sections"))
        assertEquals(1, button.findViewById<ViewFlipper>(R.id.following_button_flipper).displayedChild)
        assertEquals("Personalize #Design", texts(home.sheet()).first()) // a followed topic offers its topics
        // The sheet is dismissed before the next tap.
        home.activity.bottomSheetLayout.dismissSheet()

        button.findViewById<View>(R.id.following_button).performClick()
        assertEquals(listOf("Unfollow", "Stop following Design?", "Cancel", "Unfollow"), texts(home.dialogWith("Stop following Design?").window!!.decorView))
        // Unfollowing is stored only after the alert is accepted.
        home.accept("Stop following Design?")
        server.idleUntil { "topic/design" !in stored(server, "1001", "sections") }
        assertFalse("topic/design" in stored(server, "1001", "favorites"))
        assertEquals(0, button.findViewById<ViewFlipper>(R.id.following_button_flipper).displayedChild)
    }

    @Test
    fun aPaywalledSectionAsksASignedOutUserToLogInFirst() {
        val home = Home(server)
        // No account is required, yet this section still asks a signed-out user to log in first.
        val button = followButton(home, Home.section("topic/space"), requireAccount = false)
        button.findViewById<View>(R.id.follow_button).performClick()
        assertEquals(listOf("Log in to follow", "Log in to follow sections on all your devices.", "Cancel", "Log in"),
                texts(home.dialogWith("Log in to follow").window!!.decorView))
        // Accepting starts the login screen that logIn picks up from the next activity started for
        // a result.
        home.accept("Log in to follow")
        home.logIn("ada@example.com", "secret1")
        server.idleUntil { "topic/space" in stored(server, "1001", "sections") }
        assertTrue("topic/space" in stored(server, "1001", "favorites"))
    }

    @Test
    fun theAddToHomeOfferPutsTheNewlyPersonalizedSectionOnHome() {
        // Signed in before the main screen opens, so no login step is needed.
        Home.signIn(server, "ada@example.com", "secret1")
        val home = Home(server)
        val food = Home.section("topic/food")
        val menu = ActionMenu(home.activity)
        // The empty callback means nothing else happens once the menu acts.
        menu.showSectionActions(home.activity, food, UsageEvent.MethodEventData.overflow_menu, "test") { }
        click(menu, "Follow")
        // The sheet's topics arrive from the server; the wait ensures "Space" is there to tap.
        server.idleUntil { "Space" in texts(home.sheet()) }
        click(home.sheet(), "Space")
        click(home.sheet(), "Done")
        home.dialogWith("Add to Home")
        // By the time the offer shows, the board is stored but Food is not yet on Home.
        assertEquals(listOf("board-1"), stored(server, "1001", "boards"))
        assertFalse("topic/food" in stored(server, "1001", "favorites"))
        home.accept("Add to Home")
        server.idleUntil { "Food" in home.titles() }
        // The accepted section is appended at the end of the favourites.
        assertEquals("topic/food", stored(server, "1001", "favorites").last())
    }

    private fun followButton(home: Home, section: Section, requireAccount: Boolean): FollowButton {
        val button = FollowButton(home.activity)
        (home.activity.contentContainer as ViewGroup).addView(button)
        button.setRequireAccount(requireAccount)
        button.setSection(section)
        return button
    }
}
