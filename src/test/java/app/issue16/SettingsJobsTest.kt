/*
 * Drives settings jobs as a signed-in user would, using logIn, openSettings, row, tap and pick
 * from SettingsTestBase. The muting test checks the settings summary once the muted list closes.
 * It then waits for the server's POSTs, and requires the app's and the server's muted lists to
 * agree. Other tests cover email changes refused and accepted by the server, the About version,
 * and the content-guide edition. The last test checks that a destroyed settings screen stops
 * receiving edition changes.
 */
package app.issue16

import android.app.Activity
import android.widget.TextView
import app.R
import app.issue6.SettingsTestBase
import app.issue7.texts
import flipboard.activities.AboutActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.IconButton
import flipboard.service.EditionManager
import flipboard.service.SharedPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Settings jobs as a signed-in user does them: muting, email change, the version, the content guide. */
class SettingsJobsTest : SettingsTestBase() {

    /**
     * Reads one user's object, by uid, from the server's current state.
     */
    private fun serverUser(uid: String) = server.server.state().getAsJsonObject("users").getAsJsonObject(uid)

    @Test
    fun mutingSeveralChangesLeavesTheAppWithTheServersLists() {
        logIn("cleo@example.com", "secret3")
        val settings = openSettings()
        assertEquals("5 authors muted", settings.row("Muted authors").summary)
        val (opened, mute) = settings.openMutedList()
        mute.toggle("clickbait.example")
        mute.toggle("Loud Larry")
        mute.toggle("Spam Sam")
        mute.toggle("Spam Sam")
        // Pausing and stopping the muted-list activity is what lets its changes go out to the
        // server.
        mute.pause().stop()
        // Settings comes back counting the changes, before the server has answered them.
        shadowOf(settings).receiveResult(opened, Activity.RESULT_OK, null)
        // Two entries are unmuted, and the third toggled entry is toggled twice, so it cancels
        // out: 5 − 2 = 3. The summary shows this before any server reply.
        assertEquals("3 authors muted", settings.row("Muted authors").summary)

        val data = { manager.user.mutingData().state.data }
        fun appLists() = data().mutedSourceDomains.sorted() to data().mutedAuthors.map { it.authorUsername }.sorted()
        fun serverLists() = serverUser("1003").getAsJsonObject("state").let { state ->
            state.getAsJsonArray("mutedSourceDomains").map { it.asString }.sorted() to
                    state.getAsJsonArray("mutedAuthors").map { it.asJsonObject.get("authorUsername").asString }.sorted()
        }
        // Waits for three POSTs to user 1003's state, and for the app's sorted domain and author
        // lists to equal the server's.
        server.idleUntil { server.server.calls().count { it.startsWith("POST /users/1003/state/") } == 3 && appLists() == serverLists() }
        assertEquals(listOf("popups.example") to listOf("sam", "tina"), appLists())
        assertEquals(serverLists(), appLists())

        val shown = settings.openMutedList().second.get().window.decorView.texts()
        assertTrue(shown.containsAll(listOf("popups.example", "Spam Sam", "Troll Tina")))
        // The unmuted domain and author must be gone from the reopened list.
        assertFalse("Loud Larry" in shown || "clickbait.example" in shown)
    }

    @Test
    fun emailChangeRefusalsShowTheServersMessageAndAGoodOneChangesIt() {
        logIn("ada@example.com", "secret1")
        val settings = openSettings()
        settings.tap("Update account")
        val page = Robolectric.buildActivity(UpdateAccountActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val button = page.findViewById<IconButton>(R.id.change_email_button)
        fun send(email: String, password: String) {
            page.findViewById<TextView>(R.id.change_email_new).text = email
            page.findViewById<TextView>(R.id.change_email_password).text = password
            // The toast count is taken before the click, because a failed send shows a new toast.
            // A good one finishes the page instead, so the wait ends on either outcome.
            val toasts = ShadowToast.shownToastCount()
            button.performClick()
            server.idleUntil { page.isFinishing || ShadowToast.shownToastCount() > toasts }
        }

        send("ada.new@example.com", "wrong")
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast())
        send("ben@example.com", "secret1")
        assertEquals("email already in use", ShadowToast.getTextOfLatestToast())
        assertFalse(page.isFinishing)
        assertTrue(button.isClickable)
        // Neither refusal changed the email stored on the server.
        assertEquals("ada@example.com", serverUser("1001").get("email").asString)

        send("ada.new@example.com", "secret1")
        assertTrue(page.isFinishing)
        assertEquals("ada.new@example.com", serverUser("1001").get("email").asString)
    }

    @Test
    fun aboutShowsTheAppsVersion() {
        val settings = openSettings()
        assertEquals("Version 1.0, 1", settings.row("About").summary)
        settings.tap("About")
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        assertTrue("Version 1.0" in about.window.decorView.texts())
    }

    @Test
    fun theContentGuideShowsTheStoredEditionWhenSettingsOpen() {
        // Stored before settings open, so the content-guide row must read this edition at
        // start-up.
        SharedPrefs.getAppPrefs().edit().putString("content_guide_edition", "en_GB").commit()
        val settings = openSettings()
        assertEquals("en_GB", EditionManager.currentEdition()?.id)
        assertEquals("U.K. Edition", settings.row("Content guide").summary)
    }

    @Test
    fun aRecreatedSettingsScreenNoLongerFollowsTheEdition() {
        val home = startHome()
        val first = openSettings(home)
        val left = first.row("Content guide")
        val before = left.summary
        first.recreate()
        idle()
        // The edition picked on another settings screen no longer reaches the destroyed one.
        val settings = openSettings(home)
        settings.tap("Content guide")
        pick(1)
        assertEquals("U.K. Edition", settings.row("Content guide").summary)
        assertEquals(before, left.summary)
    }
}
