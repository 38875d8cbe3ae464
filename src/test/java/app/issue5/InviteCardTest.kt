/*
 * Drives the invite-link flow end to end against a local content server. One account creates a
 * contributor invite and signs out, and the link is replayed as a VIEW intent into a fresh Home.
 * Each test dismisses the invite prompt with its negative button and then works on the magazine
 * page dialog that follows. Results are checked both on screen and in the server's stored state.
 * The cases are accepting after logging in, dismissing the card, and a join attempted while the
 * server is stopped.
 */
package app.issue5

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.R
import app.issue5.Home.Companion.click
import app.issue5.Home.Companion.find
import app.issue5.Home.Companion.stored
import app.issue5.Home.Companion.texts
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import testing.ContentServerRule

/** The app opened with an invite link: the invite dialog, then the magazine with the invite card above its items. */
@RunWith(RobolectricTestRunner::class)
class InviteCardTest {
    @get:Rule
    val server = ContentServerRule()

    /** Ada invites contributors to her picks; the link she shares. */
    private fun adasInvite(): Intent {
        Home.signIn(server, "ada@example.com", "secret1")
        // The second element of the pair emitted by createInvite is the shareable link, and
        // blockingFirst waits for it so the intent can be built synchronously.
        val link = FlipboardManager.instance.tocService.createInvite(null, "sid/ada/magazine/1", "Ada's Picks", "sid/ada/magazine/1", true, null).blockingFirst().second
        // Logging out means the link is opened by someone other than its creator. The wait that
        // follows holds until the user object is initialized again, so the next Home starts from a
        // settled signed-out state.
        FlipboardManager.instance.logout()
        server.idleUntil { FlipboardManager.instance.user.isInitialized }
        return Intent(Intent.ACTION_VIEW, Uri.parse(link))
    }

    /** Closes the invite dialog and returns the magazine's page the app then opens. */
    private fun open(home: Home): View {
        // The negative button is the one pressed on the invite prompt. The page dialog titled
        // "You're invited" is looked up only after that press.
        val invite = home.dialogWith(RuntimeEnvironment.getApplication().getString(R.string.inviteDialogText)) as AlertDialog
        invite.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        return home.dialogWith("You're invited").window!!.decorView
    }

    @Test
    fun acceptingAnInviteLogsInAndMakesTheUserAContributor() {
        val link = adasInvite()
        val home = Home(server, Home.startedBy(link))
        val page = open(home)
        val shown = texts(page)
        // The slice starts one text before the "Invited by" line, so it also takes in the magazine
        // title shown above it, and it ends at "Accept".
        assertEquals(listOf("Ada's Picks", "Invited by Ada Reader", "You're invited", "Ada Reader invited you to contribute to Ada's Picks", "Dismiss", "Accept"),
                shown.subList(shown.indexOf("Invited by Ada Reader") - 1, shown.indexOf("Accept") + 1))
        // The card is between the page's bar and the magazine's own header page.
        assertEquals("Ada's Picks", shown.last())

        click(page, "Accept")
        home.logIn("ben@example.com", "secret2")
        home.accept("Accept")
        // The stored magazines and contributors are read only after the card has left the page, so
        // the join has been processed by then.
        server.idleUntil { find(page, "You're invited") == null }
        assertEquals(listOf("sid/ben/community/1", "sid/ada/magazine/1"), stored(server, "1002", "magazines"))
        val contributors = server.server.state().getAsJsonObject("sections").getAsJsonObject("sid/ada/magazine/1").getAsJsonArray("contributors")
        assertTrue(contributors.map { it.asString }.contains("1002"))
    }

    @Test
    fun dismissingTheCardHidesItAndJoinsNothing() {
        val link = adasInvite()
        Home.signIn(server, "ben@example.com", "secret2")
        val page = open(Home(server, Home.startedBy(link)))
        click(page, "Dismiss")
        assertNull(find(page, "You're invited"))
        assertEquals(listOf("sid/ben/community/1"), stored(server, "1002", "magazines"))
    }

    @Test
    fun aJoinThatFailsSaysSo() {
        val link = adasInvite()
        Home.signIn(server, "ben@example.com", "secret2")
        val home = Home(server, Home.startedBy(link))
        click(open(home), "Accept")
        // The server is stopped after the card's Accept but before the confirming Accept, so the
        // join request fails. The test expects a toast, a closed dialog and unchanged stored
        // magazines for record 1002.
        server.server.stop()
        home.accept("Accept")
        server.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The invitation could not be sent.", ShadowToast.getTextOfLatestToast())
        assertFalse(home.dialog().isShowing)
        assertEquals(listOf("sid/ben/community/1"), stored(server, "1002", "magazines"))
    }
}
