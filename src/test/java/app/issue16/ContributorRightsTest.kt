/*
 * Checks the contributors list of a magazine or community as seen by its owner and by a
 * contributor. openContributors signs in and launches home. It triggers the contributors metric
 * through an ActionHandler and builds the activity that this starts. It waits until the list has
 * the expected row count before laying the list out. names() and menu() then read the list's
 * authors and the toolbar's menu.
 */
package app.issue16

import android.content.Intent
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.issue7.launchHome
import app.issue7.layoutTall
import app.issue7.row
import app.issue7.signIn
import app.issue7.signOut
import app.ui.ActionHandler
import flipboard.activities.GenericFragmentActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.Commentary
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.ContentServerRule

@RunWith(RobolectricTestRunner::class)
class ContributorRightsTest {
    @get:Rule
    val server = ContentServerRule()

    /**
     * Signs out after each test, so a sign-in does not carry into the next test.
     */
    @After
    fun signOut() = server.signOut()

    /** Signs in and opens the magazine's contributors from its header's metric, once [rows] show. */
    private fun openContributors(email: String, password: String, magazine: String, rows: Int): GenericFragmentActivity {
        server.signIn(email, password)
        val home = server.launchHome()
        val section = FlipboardManager.instance.user.getSectionById(magazine)
        // The RecyclerView is built only to satisfy the constructor. The metric click starts an
        // activity, which the next line builds from the home's next started intent.
        ActionHandler(home, section = section, recyclerView = RecyclerView(home), referringUsageId = "magazine").onMetricClicked("contributors")
        val screen = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // Waiting for the row count alone is not enough. The second row's author name must also be
        // non-null before names are compared.
        server.idleUntil { screen.list().adapter.count == rows && screen.names()[1] != null }
        screen.list().layoutTall()
        return screen
    }

    private fun GenericFragmentActivity.list() = findViewById<ListView>(R.id.L8)

    /**
     * Each adapter item is cast to Commentary, so any other item type in this list would throw
     * here.
     */
    private fun GenericFragmentActivity.names() = (0 until list().adapter.count).map { (list().adapter.getItem(it) as Commentary).authorDisplayName }

    private fun GenericFragmentActivity.menu() = findViewById<FLToolbar>(R.id.Mi).menu

    @Test
    fun theOwnerIsListedOnceAndAContributorInvitesWhereAllowedButRemovesNoOne() {
        val owner = openContributors("cleo@example.com", "secret3", "sid/cleo/magazine/1", 10)
        // Across the owner's 10 rows, the owner's display name appears only once.
        assertEquals(1, owner.names().count { it == "Cleo Editor" })
        assertNotNull(owner.menu().findItem(R.id.s9))
        server.signOut()

        // Ada contributes to Ben's group, which lets contributors invite others.
        val contributor = openContributors("ada@example.com", "secret1", "sid/ben/community/1", 4)
        assertEquals(listOf("u6", "Ben Writer", "s6", "Ada Reader"), contributor.names())
        // Long-clicking the contributor's own row is not handled, which the test reads as no
        // removal being offered.
        assertFalse(contributor.list().row("Ada Reader").performLongClick())
        shadowOf(contributor).clickMenuItem(R.id.s9)
        server.idleUntil { shadowOf(contributor).peekNextStartedActivity() != null }
        // The started intent wraps another intent in EXTRA_INTENT. That inner intent's text must
        // contain the server's /invites/ path.
        val share = shadowOf(contributor).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(server.server.url() + "/invites/"))
    }
}
