/*
 * Drives the main screen through Screen to check the headers of package, topic, community, profile
 * and magazine sections, and what tapping them opens. Each test builds a Screen, which starts
 * LaunchActivity and then the home carousel, finds a card in a section list or on a home page by
 * its text, taps it, and waits with openedPage for the dialog the tap shows. Assertions then read
 * the visible texts under that page, or ask Screen.opened whether a fragment's arguments or the
 * next started activity's extras carry a given id. signOut runs after each test so the shared
 * FlipboardManager user does not carry over.
 */
package app.issue4

import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.ImageView
import app.R
import app.feed.card.SectionActionBar
import app.issue4.Screen.Companion.textView
import app.issue4.Screen.Companion.texts
import app.issue4.Screen.Companion.views
import flipboard.gui.section.AuthorAvatarStrip
import flipboard.gui.section.FlipView
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.CoverItemView
import flipboard.gui.section.item.ItemCardView
import flipboard.service.FlipboardManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.ContentServerRule

/**
 * The qualifiers fix the screen at 400dp by 800dp, and Screen.layout measures the window with the
 * pixel size that follows from them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class SectionHeadersTest {
    /**
     * JUnit reads the rule through its public getter, hence the get: target; it gives idleUntil
     * for waiting and the server whose state other tests read.
     */
    @get:Rule
    val server = ContentServerRule()

    /** The app's user outlives a test: the next one starts signed out again. */
    @After
    fun signOut() = FlipboardManager.instance.logout()

    /**
     * Screen.list scrolls the list to its end and loads every page, so searching the cards
     * afterwards cannot miss one that was never fetched.
     */
    private fun Screen.technology() = list("topic/technology")

    /** The image of the magazine's tile (the innermost view holding both). */
    private fun tile(card: View, name: String): View =
            views<View>(card).last { it.findViewById<View>(R.id.magazine_tile_image) != null && texts(it).contains(name) }.findViewById(R.id.magazine_tile_image)

    @Test
    fun packageAndTopicHeadersShowTheirSectionAndTheirTapsAct() {
        val screen = Screen(server)
        val list = screen.technology()
        // The subtitle is read as Spanned so its link can be checked; single() fails if it carries
        // no URLSpan or more than one.
        val subtitle = textView(screen.card(list, "Technology"), "picked by our editors").text as Spanned
        assertEquals("https://flipboard.example/technology", subtitle.getSpans(0, subtitle.length, URLSpan::class.java).single().url)

        // Tapping the cover view of the Science card opens the topic in a dialog; openedPage lays
        // the dialog out on each pass until "1 followers" shows.
        views<CoverItemView>(screen.card(list, "Science")).single().performClick()
        val topic = screen.openedPage("1 followers")
        assertTrue(texts(topic).contains("# Science"))
        // Kept before the back tap, because openedDialog takes the last showing dialog and would
        // return a different one once this one closes.
        val dialog = screen.openedDialog()
        // The back button must close the dialog itself, which the isShowing check below confirms.
        views<SectionActionBar>(topic).single().backButton.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun communityAndProfileHeadersShowTheirSectionAndTheirTapsAct() {
        val screen = Screen(server)
        val list = screen.technology()
        // tile takes the last match in Screen.all's parent-before-child walk, so outer views that
        // also hold the name and image are passed over for the innermost one.
        tile(screen.card(list, "Select more magazines"), "Makers Group").performClick()
        textView(screen.openedPage("2 Members"), "2 Members").performClick()
        // opened searches every argument of the fragments and every extra of the next started
        // activity for this exact string.
        assertTrue(screen.opened("sid/ben/community/1"))

        // The author's name is a clickable span inside the card's text, so tapLink calls its
        // ClickableSpan rather than clicking the whole TextView.
        Screen.tapLink(textView(screen.card(list, "Chips get smaller again"), "Lin Park"), "Lin Park")
        val profile = screen.openedPage("310 followers")
        assertTrue(texts(profile).containsAll(listOf("Lin Park", "1 Articles", "# Lin Park")))
        textView(profile, "310 followers").performClick()
        // The follower count's tap must hand on the profile's section id.
        assertTrue(screen.opened("profile/2002"))
    }

    @Test
    fun condensedHeaderHeadsAMagazineListOnItsOwnersHome() {
        // Signed in before the screen starts; Screen.list then waits, through index, until the
        // carousel has a page for the community.
        Screen.signIn(server, "ben@example.com", "secret2")
        val screen = Screen(server)
        // cards scrolls to position 0 and lays out before reading it, so first() is the header
        // even if the list was left scrolled.
        val header = screen.list("sid/ben/community/1").let { screen.cards(it).first() }
        assertTrue(texts(header).containsAll(listOf("Makers Group", "Things we build", "Ben Writer")))
        header.findViewById<View>(R.id.package_header_condensed_author_container).performClick()
        assertTrue(texts(screen.openedPage("# Ben Writer")).contains("# Ben Writer"))
    }

    @Test
    fun magazineCoverShowsContributorsAndMetrics() {
        val screen = Screen(server)
        tile(screen.card(screen.technology(), "Select more magazines"), "Ada's Picks").performClick()
        val page = screen.openedPage("Ada's Picks")
        // The cover is looked for on the flip view's page 1, shown without animation.
        views<FlipView>(page).single().setCurrentPage(1, false)
        // The contributors and the metrics come in two answers of the server.
        val shown = listOf("Ada's Picks", "Ada Reader and Ben Writer", "42 Followers", "2 Magazines", "18 Flips")
        // Each pass lays the page out again and idles the main looper, so texts from both answers
        // get bound before being checked.
        server.idleUntil { screen.layout(page); texts(page).containsAll(shown) }
        val cover = views<SectionCover>(page).single()
        assertTrue(texts(cover).containsAll(shown))
        // The cover's gradient lies along its bottom edge.
        val gradient = cover.findViewById<View>(R.id.section_cover_bottom_gradient)
        // With a 600 px cover and a 120 px gradient, the gradient must span 480 to 600.
        assertEquals(cover.height, gradient.bottom)
        assertEquals(cover.height - gradient.measuredHeight, gradient.top)
        cover.findViewById<View>(R.id.section_cover_contributor_info).performClick()
        // The contributor area's tap must open the magazine's own section id.
        assertTrue(screen.opened("sid/ada/magazine/1"))
    }

    @Test
    fun avatarStripOpensThePeopleOfTheSection() {
        val screen = Screen(server)
        val home = screen.page("auth/flipboard/coverstories")
        // The page is flipped without animation and then laid out, so the cards of page 1 are
        // measured before the search below.
        views<FlipView>(home).single().setCurrentPage(1, false)
        screen.layout(home)
        // The card holding the title is found among ItemCardViews, and its K7 view is tapped; the
        // page that opens is waited for by its "1 authors" text.
        views<ItemCardView>(home).first { texts(it).contains("Night trains are back") }.findViewById<View>(R.id.K7).performClick()
        val travel = screen.openedPage("1 authors")
        // Kept so the last assertion can tell a new dialog from this one redrawn.
        val travelDialog = screen.openedDialog()
        // Both single() calls require exactly one strip holding exactly one avatar ImageView.
        views<ImageView>(views<AuthorAvatarStrip>(travel).single()).single().performClick()
        assertTrue(texts(screen.openedPage("Ada Reader")).contains("# Ada Reader"))
        // Compared by identity: the people page must open as its own dialog over the travel one.
        assertTrue(screen.openedDialog() !== travelDialog)
    }
}
