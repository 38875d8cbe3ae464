/*
 * Tests the contributors list of a seeded magazine section, opened the way the magazine header's
 * metric opens it, under an account that can edit and one that cannot. openContributors signs in
 * and starts home. It then has an ActionHandler handle the contributors metric, builds the started
 * GenericFragmentActivity, waits for the rows and lays them out tall. Removal is a long press on a
 * row, then a snackbar question, then its button. The removal is sent to the server once its undo
 * snackbar goes away, which the tests cause by pausing the screen or by asking about another row.
 */
package app.issue7

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.ui.ActionHandler
import com.nispok.snackbar.Snackbar
import flipboard.activities.GenericFragmentActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.Commentary
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.ContentServerRule

@RunWith(RobolectricTestRunner::class)
class ContributorsTest {
    @get:Rule
    val server = ContentServerRule()

    private val magazine = "sid/cleo/magazine/1"
    private lateinit var screen: ActivityController<GenericFragmentActivity>
    /**
     * Both getters look their views up again on each call, because the screen is built anew in
     * every test.
     */
    private val list get() = screen.get().findViewById<ListView>(R.id.L8)
    private val menu get() = screen.get().findViewById<FLToolbar>(R.id.Mi).menu

    /** Signs in and opens the magazine's contributors from its header's metric, once they load. */
    private fun openContributors(email: String, password: String) {
        server.signIn(email, password)
        val home = server.launchHome()
        val section = FlipboardManager.instance.user.getSectionById(magazine)
        // The handler gets a new, empty RecyclerView made on the home activity; only its metric
        // click is used.
        ActionHandler(home, section = section, recyclerView = RecyclerView(home), referringUsageId = "magazine").onMetricClicked("contributors")
        screen = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        // The test waits for ten rows and a display name in the second row, so that later checks
        // on names do not race the load.
        server.idleUntil { list.adapter.count == 10 && names()[1] != null }
        // A ListView makes row views only during layout. Without this step, row() would find
        // nothing, and rows past a normal screen height would be missing.
        list.layoutTall()
    }

    /**
     * Names come from the adapter rather than from the views, so rows that are off screen count
     * too. A row with no display name gives null.
     */
    private fun names() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as Commentary).authorDisplayName }

    /**
     * Snackbars are searched for among the children of the content view, and the last one found is
     * taken as the current one.
     */
    private fun snackbar(): Snackbar? = screen.get().findViewById<ViewGroup>(android.R.id.content).let { content ->
        (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<Snackbar>().lastOrNull()
    }

    private fun remove(name: String) {
        // A long press must raise the snackbar with text v6, and its T8 button confirms the
        // removal. The list is laid out again afterwards because the adapter has changed.
        list.row(name).performLongClick()
        assertEquals("v6", snackbar()!!.text)
        snackbar()!!.find("T8")!!.performClick()
        list.layoutTall()
    }

    private fun serverContributors() = server.server.state().getAsJsonObject("sections").getAsJsonObject(magazine)
            .getAsJsonArray("contributors").map { it.asString }

    @After
    fun signOut() = server.signOut()

    @Test
    fun editorSeesTheContributorsOpensOneAndUndoesARemoval() {
        openContributors("cleo@example.com", "secret3")
        // The whole list is compared in order, including the rows whose text is u6 and t6.
        assertEquals(listOf("u6", "Cleo Editor", "t6", "Ada Reader", "Ben Writer", "Dev Helper", "Eve Painter", "Finn Cook", "Gus Maker", "Hal Writer"), names())

        list.row("Ada Reader").performClick()
        // The section action bar heads a followable section with "# ".
        assertEquals("# Ada Reader", ShadowDialog.getLatestDialog().window!!.decorView.texts().first())

        // The removed row leaves the adapter at once and w6 shows; then xc undoes it. After the
        // screen is paused, no call ending in /contributors/remove may appear, which shows the
        // undone removal was not sent.
        remove("Dev Helper")
        assertFalse("Dev Helper" in names())
        assertEquals("w6", snackbar()!!.text)
        snackbar()!!.find("xc")!!.performClick()
        assertTrue("Dev Helper" in names())
        screen.pause()
        assertFalse(server.server.calls().any { it.endsWith("/contributors/remove") })
    }

    @Test
    fun removalsAreSentWhenTheUndoGoesAwayEvenTwoInARow() {
        openContributors("cleo@example.com", "secret3")
        remove("Dev Helper")
        remove("Eve Painter")
        screen.pause()
        // When a second removal replaces the first snackbar, the first removal is sent, and
        // pausing the screen sends the second. The server's stored list is then left with these
        // six ids, in this order.
        server.idleUntil { server.server.calls().count { it.endsWith("/contributors/remove") } == 2 }

        assertEquals(listOf("1003", "1001", "1002", "1006", "1007", "1008"), serverContributors())
    }

    @Test
    fun aRemovalTheServerNeverGetsBringsTheRowBackWithAnError() {
        openContributors("cleo@example.com", "secret3")
        // With the server stopped, the removal fails once it is sent.
        server.server.stop()
        remove("Dev Helper")
        // The next removal's question replaces the undo snackbar, which sends the first removal.
        list.row("Eve Painter").performLongClick()
        server.idleUntil { "Dev Helper" in names() }
        assertTrue("Dev Helper" in names())
        // The failed removal brings its row back and shows the toast Q7.
        assertEquals("Q7", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editorInvitesContributorsAndSearchFiltersTheList() {
        openContributors("cleo@example.com", "secret3")
        // The started activity wraps the share intent in EXTRA_INTENT, as a chooser intent does.
        // Its text must hold an invite link on the server's own address.
        shadowOf(screen.get()).clickMenuItem(R.id.s9)
        server.idleUntil { shadowOf(screen.get()).peekNextStartedActivity() != null }
        val share = shadowOf(screen.get()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(server.server.url() + "/invites/"))

        (menu.findItem(R.id.z9).actionView as SearchView).setQuery("eve", false)
        server.idleUntil { list.adapter.count == 1 }
        assertEquals(listOf("Eve Painter"), names())
    }

    @Test
    fun someoneWhoCannotEditSeesTheListButCannotRemoveOrInvite() {
        // For an account that cannot edit, the list still loads in full, the s9 item is missing,
        // and a long press is not handled: it returns false and shows no snackbar.
        openContributors("ada@example.com", "secret1")
        assertEquals("Cleo Editor", names()[1])
        assertNull(menu.findItem(R.id.s9))

        assertFalse(list.row("Dev Helper").performLongClick())
        assertNull(snackbar())
    }
}
