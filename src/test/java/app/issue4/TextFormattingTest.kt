/*
 * Checks the text helpers of app.ui and a card line built from them. One test compares a cover
 * story card's texts with formatTimestamp of the item's published time; the rest call
 * formatRelativeTime, formatShortRelativeTime, joinNames, linkify and hashtagHeader directly, with
 * the Robolectric application as context. Because the card test builds its expected strings with
 * the same helper, it checks how the card composes its lines rather than the date format.
 */
package app.issue4

import android.graphics.Color
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import app.issue4.Screen.Companion.texts
import app.issue4.Screen.Companion.views
import app.ui.formatRelativeTime
import app.ui.formatShortRelativeTime
import app.ui.formatTimestamp
import app.ui.hashtagHeader
import app.ui.joinNames
import app.ui.linkify
import flipboard.gui.section.item.ItemCardView
import flipboard.model.ValidSectionLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import social.Contributor
import testing.ContentServerRule

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class TextFormattingTest {
    @get:Rule
    val server = ContentServerRule()

    /**
     * A getter, so each use fetches the application of the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun cardsShowWhenTheirItemsWerePublished() {
        val screen = Screen(server)
        val page = screen.page("auth/flipboard/coverstories")
        // Cards bind after the server answers; the wait ensures one is shown before first() is
        // called.
        server.idleUntil { views<ItemCardView>(page).any { it.isShown } }
        val card = views<ItemCardView>(page).first { it.isShown }
        // In seconds, the unit the relative-time test also passes to these helpers.
        val published = 1765796400L
        // The two flag values give two forms of the same time: one follows the category, the other
        // leads the description.
        assertTrue(texts(card).contains("Technology • " + published.formatTimestamp(context, true)))
        assertTrue(texts(card).contains("${published.formatTimestamp(context, false)} • A new process node arrives with lower power draw."))
    }

    @Test
    fun relativeTimesCountBackFromNow() {
        // Seconds, since every helper here is called on an epoch-second value.
        val now = System.currentTimeMillis() / 1000
        // Each offset is taken back from now: 90 s reads "1 minute ago" and 3660 s "1 hour ago",
        // so counts round down to whole units, while 30 hours falls to "Yesterday".
        val agos = listOf(30L, 90L, 300L, 3660L, 3 * 3600L, 30 * 3600L, 3 * 86400L).map { now - it }
        assertEquals(listOf("Just now", "1 minute ago", "5 minutes ago", "1 hour ago", "3 hours ago", "Yesterday", "3 days ago"),
                agos.map { it.formatRelativeTime(context).toString() })
        assertEquals(listOf("Just now", "1m", "5m", "1h", "3h", "Yesterday", "3d"), agos.map { it.formatShortRelativeTime(context).toString() })
        // Times to come read as now; past a week, the date shows.
        assertEquals("Just now", (now + 600).formatTimestamp(context, false).toString())
        // Eight days back is past the week the relative labels cover.
        assertTrue(!(now - 8 * 86400L).formatTimestamp(context, false).endsWith("ago"))
    }

    @Test
    fun nameListsNameAtMostTwoPeople() {
        // Each name becomes a Contributor with a null second value, and the result is turned into
        // a String, or left null.
        fun names(vararg names: String) = names.map { Contributor(it, null) }.joinNames(context)?.toString()
        // An empty list gives null, not an empty text.
        assertNull(names())
        // Past two names the rest are counted: four names give Ann and 4 - 1 = 3 others.
        assertEquals(listOf("Ann", "Ann and Bob", "Ann and 3 others"), listOf(names("Ann"), names("Ann", "Bob"), names("Ann", "Bob", "Cy", "Di")))
    }

    @Test
    fun linksOpenTheirSectionOrPageAndHashtagsHeadTopics() {
        val link = ValidSectionLink("profile/2002", "Lin Park", null, "author", "profile", "flipboard", null, null, null)
        var opened: ValidSectionLink? = null
        // The callback records the link it is given, so the span's tap can be checked without
        // opening anything.
        val text = "By Lin Park, more at https://chipnews.example/lin".linkify(listOf(link), Color.BLUE) { opened = it } as Spanned
        // Range 3 to 11 covers "Lin Park" after "By "; URLSpan is itself a ClickableSpan, so it is
        // filtered out to reach the section link's span.
        text.getSpans(3, 11, ClickableSpan::class.java).first { it !is URLSpan }.onClick(android.view.View(context))
        assertEquals(link, opened)
        // The bare URL becomes exactly one URLSpan whose url is the text itself.
        assertEquals("https://chipnews.example/lin", text.getSpans(0, text.length, URLSpan::class.java).single().url)
        assertEquals("# Science", "Science".hashtagHeader().toString())
    }
}
