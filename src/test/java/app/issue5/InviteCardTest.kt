package app.issue5

import android.view.ViewGroup
import app.issue5.Home.Companion.click
import app.issue5.Home.Companion.stored
import app.issue5.Home.Companion.texts
import flipboard.gui.InviteCardView
import flipboard.model.Invite
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import testing.ContentServerRule

@RunWith(RobolectricTestRunner::class)
class InviteCardTest {
    @get:Rule
    val server = ContentServerRule()

    private val results = mutableListOf<Boolean>()

    @Test
    fun acceptingAnInviteLogsInAndJoinsTheMagazine() {
        val home = Home(server)
        val card = card(home, "sid/ada/magazine/2")
        assertEquals(listOf("Ada's Drafts", "Invited by Ada Reader", "You're invited", "Ada Reader invited you to contribute to Ada's Drafts", "Dismiss", "Accept"), texts(card))
        click(card, "Accept")
        home.logIn("ben@example.com", "secret2")
        home.accept("Accept")
        server.idleUntil { results.isNotEmpty() }
        assertEquals(listOf(true), results)
        assertEquals(listOf("sid/ben/community/1", "sid/ada/magazine/2"), stored(server, "1002", "magazines"))
    }

    @Test
    fun dismissingTheCardJoinsNothing() {
        Home.signIn(server, "ben@example.com", "secret2")
        val card = card(Home(server), "sid/ada/magazine/2")
        click(card, "Dismiss")
        assertEquals(listOf(false), results)
        assertEquals(listOf("sid/ben/community/1"), stored(server, "1002", "magazines"))
    }

    @Test
    fun aJoinThatFailsSaysSoAndReportsNotJoined() {
        Home.signIn(server, "ben@example.com", "secret2")
        val home = Home(server)
        val gone = FlipboardManager.instance.user.getSection("sid/ada/magazine/9", "magazine", "Ada's Drafts", "flipboard", null, false)
        val card = card(home, gone)
        click(card, "Accept")
        home.accept("Accept")
        server.idleUntil { results.isNotEmpty() }
        assertEquals(listOf(false), results)
        assertEquals("The invitation could not be sent.", ShadowToast.getTextOfLatestToast())
        assertFalse(home.dialog().isShowing)
    }

    private fun card(home: Home, magazine: String) = card(home, Home.section(magazine))

    private fun card(home: Home, magazine: Section): InviteCardView {
        val invite = Invite().apply { title = "Ada's Drafts"; authorDisplayName = "Ada Reader" }
        val card = InviteCardView(home.activity)
        card.bind(magazine, invite) { joined -> results += joined }
        (home.activity.contentContainer as ViewGroup).addView(card, 0)
        return card
    }
}
