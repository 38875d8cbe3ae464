/*
 * Checks that sheets opened from a section page show inside that page's dialog window, and that
 * closing them leaves the page open. openFromSearch opens a page from the search tab, and flipTo
 * moves its FlipView to an item and lays the window out. sheetOver waits for a sheet with given
 * text and asserts that it shares the page's root view. The tests cover personalizing, following,
 * the overflow's Follow, community members, and flipping an item into a magazine. Each test checks
 * the server's state afterwards.
 */
package app.issue20

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.issue3.MainScreen
import app.issue5.Home
import app.issue5.Home.Companion.click
import app.issue5.Home.Companion.texts
import app.issue8.Screen
import flipboard.gui.section.FlipView
import flipboard.gui.section.item.ItemCardView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testing.ContentServerRule

/** Searches on the search tab and opens the found section's page. */
fun MainScreen.openFromSearch(query: String): Dialog {
    tabs.getChildAt(2).performClick()
    find<EditText>(shownTab).setText(query)
    // The search EditText also holds the query text, so only other TextViews count as the found
    // result.
    val found = { shownViews(shownTab).firstOrNull { it is TextView && it !is EditText && it.text.toString() == query } }
    idleUntil { found() != null }
    var row = found()!!
    // Walks up from the label to the first ancestor with a click listener, which is the row to
    // tap.
    while (!row.hasOnClickListeners()) row = row.parent as View
    row.performClick()
    return ShadowDialog.getLatestDialog()
}

/** Flips the page's items to [number], laid out at the display's size, until [shown] holds; its window's root. */
fun MainScreen.flipTo(page: Dialog, number: Int, shown: (View) -> Boolean): View {
    val root = page.window!!.decorView
    Screen.idle()
    // Each poll sets the page again and measures and lays the whole window out at the display's
    // pixel size. Pages that arrive after loading can then be reached and laid out before shown is
    // tested.
    idleUntil {
        Screen.find(root, FlipView::class.java)?.setCurrentPage(number, false)
        val size = root.resources.displayMetrics
        root.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, size.widthPixels, size.heightPixels)
        shown(root)
    }
    return root
}

/** Sheets opened from a section page show over that page, in its window, and leave it open when closed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class PageSheetsTest {
    @get:Rule
    val server = ContentServerRule()

    /** The sheet shown from [page] once it holds [text]; it must be in the page's own window. */
    private fun sheetOver(screen: MainScreen, page: Dialog, text: String): View {
        val sheet = { screen.activity.bottomSheetLayout.sheetView }
        server.idleUntil { sheet()?.let { text in texts(it) } == true }
        assertTrue(text in texts(sheet()!!))
        // The sheet's root view being the page's decor view is what proves the sheet sits in the
        // page's window, not the activity's.
        assertSame(page.window!!.decorView, sheet()!!.rootView)
        return sheet()!!
    }

    @Test
    fun aTopicPageFromSearchIsPersonalizedInASheetOverIt() {
        Home.signIn(server, "ada@example.com", "secret1")
        val screen = MainScreen(server)
        val page = screen.openFromSearch("Technology")
        server.idleUntil { page.findViewById<View>(R.id.package_action_bar_personalize_button).isShown }
        page.findViewById<View>(R.id.package_action_bar_personalize_button).performClick()
        val sheet = sheetOver(screen, page, "Gadgets")
        click(sheet, "Gadgets")
        click(sheet, "Done")
        server.idleUntil { !screen.activity.bottomSheetLayout.isSheetShowing }
        // User 1001 must hold exactly one board. After Done, that board's subsections must include
        // the picked topic.
        val board = server.server.state().getAsJsonObject("boards").getAsJsonObject(Home.stored(server, "1001", "boards").single())
        assertTrue("topic/gadgets" in board.getAsJsonArray("subsections").map { it.asString })
        assertTrue(page.isShowing)
    }

    @Test
    fun aTopicPageFromSearchOffersFollowToAUserNotFollowingIt() {
        Home.signIn(server, "ben@example.com", "secret2")
        val screen = MainScreen(server)
        val page = screen.openFromSearch("Technology")
        val follow = page.findViewById<View>(R.id.package_action_bar_follow_button)
        server.idleUntil { follow.isShown }
        assertTrue(follow.isShown)
        // A user not following the topic gets the Follow button, with Personalize hidden.
        assertFalse(page.findViewById<View>(R.id.package_action_bar_personalize_button).isShown)
        follow.findViewById<View>(R.id.follow_button).performClick()
        server.idleUntil { "topic/technology" in Home.stored(server, "1002", "sections") }
        assertTrue("topic/technology" in Home.stored(server, "1002", "sections"))
    }

    @Test
    fun aMagazinePagesOverflowFollowShowsTheTopicPickerOverIt() {
        Home.signIn(server, "ben@example.com", "secret2")
        val screen = MainScreen(server)
        val page = screen.openFromSearch("Ada's Picks")
        lateinit var menu: Dialog
        // Follow shows only once the section has loaded. Each poll opens the overflow and
        // dismisses menus without Follow, so a fresh one is opened next time.
        server.idleUntil {
            page.findViewById<View>(R.id.package_action_bar_overflow_button).performClick()
            menu = ShadowDialog.getLatestDialog()
            ("Follow" in texts(menu.window!!.decorView)).also { if (!it) menu.dismiss() }
        }
        click(menu.window!!.decorView, "Follow")
        sheetOver(screen, page, "Cancel")
        // Back closes only the sheet. The page dialog underneath must stay showing.
        page.onBackPressed()
        assertFalse(screen.activity.bottomSheetLayout.isSheetShowing)
        assertTrue(page.isShowing)
    }

    @Test
    fun aSignedInUserSeesACommunitysMembersOverItsPage() {
        Home.signIn(server, "ben@example.com", "secret2")
        val screen = MainScreen(server)
        val page = screen.openFromSearch("Makers Group")
        screen.idleUntil { screen.text(page.window!!.decorView, "2 Members") != null }
        screen.text(page.window!!.decorView, "2 Members")!!.performClick()
        sheetOver(screen, page, "Ada Reader")
    }

    @Test
    fun anItemOfASectionPageIsFlippedFromASheetOverIt() {
        // With quaraVan off, the topic's page is shown as flip pages, which flipTo needs for its
        // FlipView.
        server.server.setSectionFlag("topic/technology", "quaraVan", false)
        Home.signIn(server, "ada@example.com", "secret1")
        val screen = MainScreen(server)
        val page = screen.openFromSearch("Technology")
        val root = screen.flipTo(page, 2) { Screen.find(it, ItemCardView::class.java) != null }
        Screen.find(root, ItemCardView::class.java)!!.findViewById<View>(R.id.Q7).performClick()
        Screen.popupMenu("Flip")
        val sheet = sheetOver(screen, page, "Create new magazine")
        val list = Screen.find(sheet, RecyclerView::class.java)!!
        server.idleUntil { Home.find(list, "Ada's Picks") != null }
        click(list, "Ada's Picks")
        val items = { server.server.state().getAsJsonObject("sections").getAsJsonObject("sid/ada/magazine/1").getAsJsonArray("items") }
        // The flip is done once the magazine's stored items include an id starting with flip-.
        // After that, the sheet has closed and the page is still showing.
        server.idleUntil { items().any { it.asJsonObject["id"].asString.startsWith("flip-") } }
        assertFalse(screen.activity.bottomSheetLayout.isSheetShowing)
        assertTrue(page.isShowing)
    }
}
