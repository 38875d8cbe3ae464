/*
 * Checks the Invite button on a magazine's cover. The test signs in, searches for the magazine,
 * flips to page 1 and waits until the cover's invite button is shown, then clicks it. A successful
 * invite makes the app start an activity whose wrapped intent carries the invite text. A request
 * that fails shows a toast instead.
 */
package app.issue22

import android.content.Intent
import android.view.View
import app.R
import app.issue20.flipTo
import app.issue20.openFromSearch
import app.issue3.MainScreen
import app.issue5.Home
import app.issue8.Screen
import flipboard.gui.section.cover.SectionCover
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.ContentServerRule

/** A magazine cover's Invite button, tapped by the magazine's owner or a contributor where invites are allowed. */
@RunWith(RobolectricTestRunner::class)
class CoverInviteTest {
    @get:Rule
    val server = ContentServerRule()

    /** Opens the magazine's page on its cover and taps the cover's invite button. */
    private fun tapInvite(screen: MainScreen, magazine: String) {
        val page = screen.openFromSearch(magazine)
        // `flipTo` waits on the predicate, so the button is shown before the click. The cover is
        // then looked up again under the returned root, because the predicate only tests it.
        val root = screen.flipTo(page, 1) { Screen.find(it, SectionCover::class.java)?.findViewById<View>(R.id.section_cover_invite_button)?.isShown == true }
        // The `!!` fails the test if no SectionCover is found under the root.
        Screen.find(root, SectionCover::class.java)!!.findViewById<View>(R.id.section_cover_invite_button).performClick()
    }

    /** The invite the app offers to share once the server made it. */
    private fun sharedInvite(screen: MainScreen): String {
        // `peekNextStartedActivity` leaves the activity in the queue, so this wait consumes
        // nothing.
        server.idleUntil { shadowOf(screen.activity).peekNextStartedActivity() != null }
        // `nextStartedActivity` removes the activity from Robolectric's queue, so the second call
        // in a test waits for a new one. The share intent is nested under EXTRA_INTENT, as a
        // chooser intent carries it, and the invite is its EXTRA_TEXT.
        return shadowOf(screen.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun theOwnerAndAContributorWhereAllowedShareAnInviteFromTheCover() {
        // Ada owns Ada's Picks and contributes to Ben's group, which lets contributors invite others.
        server.server.setSectionFlag("sid/ben/community/1", "quaraVan", false)
        Home.signIn(server, "ada@example.com", "secret1")
        val screen = MainScreen(server)
        tapInvite(screen, "Ada's Picks")
        assertTrue(sharedInvite(screen).contains(server.server.url() + "/invites/"))
        // Back leaves Ada's Picks before the second magazine is opened from search.
        screen.activity.onBackPressed()
        tapInvite(screen, "Makers Group")
        assertTrue(sharedInvite(screen).contains(server.server.url() + "/invites/"))
        // One POST for each tap: the owner's invite and the contributor's go to the same path.
        assertEquals(2, server.server.calls().count { it == "POST /users/1001/invites" })
    }

    @Test
    fun anInviteThatFailsShowsTheCoversError() {
        Home.signIn(server, "ada@example.com", "secret1")
        val screen = MainScreen(server)
        val page = screen.openFromSearch("Ada's Picks")
        val root = screen.flipTo(page, 1) { Screen.find(it, SectionCover::class.java)?.findViewById<View>(R.id.section_cover_invite_button)?.isShown == true }
        // The server stops only after the button is shown, so the page loads and the tap's request
        // is what fails.
        screen.serverGone()
        Screen.find(root, SectionCover::class.java)!!.findViewById<View>(R.id.section_cover_invite_button).performClick()
        server.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // The toast text is compared exactly, so a change in the app's wording breaks this test.
        assertEquals("The invitation could not be sent.", ShadowToast.getTextOfLatestToast())
    }
}
