/*
 * Exercises jobs started from a section page, which is opened as a dialog from the search tab.
 * open() finds the page by typing a query, and overflow() reopens the page's overflow menu until
 * it offers the expected number of entries. Usage logging is checked through usage(), which reads
 * the server's recorded events. Each test signs in, or builds a home screen, and waits on server
 * or screen state with idleUntil before asserting.
 */
package app.issue15

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.issue3.MainScreen
import app.issue5.Home
import app.issue5.Home.Companion.click
import app.issue5.Home.Companion.stored
import app.issue5.Home.Companion.texts
import app.issue8.Screen
import flipboard.createMagazine.CreateCustomMagazineActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testing.ContentServerRule

/** A section page's overflow menu, a community's members, creating a magazine from the flip picker. */
@RunWith(RobolectricTestRunner::class)
class SectionJobsTest {
    @get:Rule
    val server = ContentServerRule()

    /**
     * Keeps only the server's usage events whose event field equals the given name, and returns
     * each one's data object. For example, usage("tap_edit") gives one data object per logged
     * tap_edit.
     */
    private fun usage(event: String) = server.server.usageEvents().map { it.asJsonObject }.filter { it["event"].asString == event }.map { it["data"].asJsonObject }

    /** Searches on the search tab and opens the found section's page. */
    private fun open(screen: MainScreen, query: String): Dialog {
        screen.tabs.getChildAt(2).performClick()
        screen.find<EditText>(screen.shownTab).setText(query)
        // The EditText itself holds the query text, so it is excluded. Only a result row's label
        // counts as found.
        screen.idleUntil { screen.shownViews(screen.shownTab).any { it is TextView && it !is EditText && it.text.toString() == query } }
        var row = screen.shownViews(screen.shownTab).first { it is TextView && it !is EditText && it.text.toString() == query }
        // The label may have no click listener of its own, so parents are walked up until one
        // does. That ancestor is the row that opens the page.
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        return ShadowDialog.getLatestDialog()
    }

    /** Opens the page's overflow once it offers [entries] entries (the section loads first). */
    private fun overflow(page: Dialog, entries: Int): View {
        lateinit var menu: Dialog
        // The menu's entries depend on the section having loaded. Each poll opens a fresh menu and
        // checks its text count. On a wrong count it dismisses that menu, so the next poll does
        // not stack dialogs.
        server.idleUntil {
            page.findViewById<View>(R.id.package_action_bar_overflow_button).performClick()
            menu = ShadowDialog.getLatestDialog()
            (texts(menu.window!!.decorView).size == entries).also { if (!it) menu.dismiss() }
        }
        return menu.window!!.decorView
    }

    @Test
    fun theOverflowOffersFollowTheSectionsActionAndTheAuthorsMagazineAction() {
        Home.signIn(server, "ada@example.com", "secret1")
        val screen = MainScreen(server)
        // Read on each call, because the bottom sheet's view changes as sheets open and close.
        val sheet = { screen.activity.bottomSheetLayout.sheetView }

        var menu = overflow(open(screen, "Design"), 1)
        assertEquals(listOf("Follow"), texts(menu))
        click(menu, "Follow")
        server.idleUntil { "Personalize #Design" in texts(sheet()) }
        screen.activity.bottomSheetLayout.dismissSheet()

        // The followed topic's action edits its topics, which is logged.
        menu = overflow(open(screen, "Technology"), 1)
        click(menu, "Options for Technology")
        server.idleUntil { "Personalize #Technology" in texts(sheet()) && usage("tap_edit").isNotEmpty() }
        // Exactly one tap_edit event must exist, and it must name the followed topic.
        assertEquals("topic/technology", usage("tap_edit").single()["section_id"].asString)
        screen.activity.bottomSheetLayout.dismissSheet()

        // The author of a magazine gets its options too.
        menu = overflow(open(screen, "Ada's Picks"), 2)
        // An authored magazine's menu shows two entries with the same label. The one at index 1 is
        // clicked, and it must lead to a dialog offering Invite contributors.
        assertEquals(listOf("Options for Ada's Picks", "Options for Ada's Picks"), texts(menu))
        (menu as android.view.ViewGroup).let { screen.shownViews(it).filterIsInstance<TextView>()[1].performClick() }
        screen.idleUntil { texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Invite contributors") }
    }

    @Test
    fun aSignedInUserTapsTheMembersOfACommunityAndSeesThem() {
        Home.signIn(server, "ben@example.com", "secret2")
        val screen = MainScreen(server)
        val page = open(screen, "Makers Group").window!!.decorView
        // The member count appears only after the community loads, so the test waits for it before
        // clicking.
        screen.idleUntil { screen.text(page, "2 Members") != null }
        screen.text(page, "2 Members")!!.performClick()
        server.idleUntil { "Ada Reader" in texts(screen.activity.bottomSheetLayout.sheetView) }
        assertTrue(texts(screen.activity.bottomSheetLayout.sheetView).containsAll(listOf("Makers Group", "Ben Writer", "Ada Reader")))
    }

    @Test
    @Config(qualifiers = "h2000dp")
    fun creatingAMagazineFromTheFlipPickerIsLogged() {
        val activity = Screen.home(server)
        Screen.itemMenu(activity, "Flip")
        val list = { Screen.find(activity.bottomSheet.getSheetView()!!, RecyclerView::class.java)!! }
        // More than one child means rows beyond the first have been bound, so Create new magazine
        // can be found.
        server.idleUntil { list().childCount > 1 }
        click(list(), "Create new magazine")
        assertEquals(CreateCustomMagazineActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        server.idleUntil { usage("tap_create").isNotEmpty() }
        val tap = usage("tap_create").single()
        assertEquals("flip_ui", tap["nav_from"].asString)
        // The create tap must be logged as coming from the flip UI, with an item count of 3.
        assertEquals(3, tap["number_items"].asInt)
    }
}
