/*
 * Checks an article's card in a list section and on a flip page. The tests cover its texts,
 * paywall mark and image, and its long-press or button menu. They also check that a tap opens the
 * article's URL and that tapping the author opens the author's page. Menus are read from the
 * latest popup window's list.
 */
package app.issue4

import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import app.R
import app.issue4.Screen.Companion.tapLink
import app.issue4.Screen.Companion.textView
import app.issue4.Screen.Companion.texts
import app.issue4.Screen.Companion.views
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.item.ItemCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.ContentServerRule

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ArticleCardsTest {
    @get:Rule
    val server = ContentServerRule()

    /**
     * `single` fails unless the popup holds exactly one ListView; each adapter item is cast to a
     * MenuItem to read its title.
     */
    private fun menuTitles() = views<ListView>(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView).single().adapter.let { menu ->
        (0 until menu.count).map { (menu.getItem(it) as MenuItem).title.toString() }
    }

    @Test
    fun listCardShowsTheArticleAndItsTapsAct() {
        val screen = Screen(server)
        val card = screen.card(screen.list("topic/technology"), "Chips get smaller again")

        assertTrue(texts(card).contains("Lin Park"))
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.package_item_generic_paywall_indicator).visibility)
        // The image loads asynchronously, so the test waits for a drawable before the menu is
        // checked.
        server.idleUntil { views<ImageView>(card.findViewById(R.id.package_item_generic_image_group)).single().drawable != null }
        card.performLongClick()
        // The list card's menu has three entries; the flip card's adds Share.
        assertEquals(listOf("Flip", "Save image", "More from Lin Park"), menuTitles())
        card.performClick()
        assertEquals("https://chipnews.example/tech-1", screen.openedUrl())
        // Taps the author's name inside the card's text rather than the card itself.
        tapLink(textView(card, "Lin Park"), "Lin Park")
        assertTrue(texts(screen.openedPage("310 followers")).contains("Lin Park"))
    }

    @Test
    fun flipCardShowsTheArticleAndItsTapsAct() {
        val screen = Screen(server)
        val page = screen.page("auth/flipboard/coverstories")
        // Items are laid out across pages, so only a shown card is taken.
        server.idleUntil { views<ItemCardView>(page).any { it.isShown } }
        val card = views<ItemCardView>(page).first { it.isShown }

        assertTrue(texts(card).containsAll(listOf("Chips get smaller again", "Lin Park")))
        // The excerpt follows a bullet after another part of the same text, whose start is not
        // checked.
        assertTrue(texts(card).any { it.endsWith(" • A new process node arrives with lower power draw.") })
        server.idleUntil { views<ImageView>(card.findViewById(R.id.O7)).single().drawable != null }
        card.findViewById<View>(R.id.Q7).performClick()
        assertEquals(listOf("Flip", "Share", "Save image", "More from Lin Park"), menuTitles())
        card.performClick()
        assertEquals("https://chipnews.example/tech-1", screen.openedUrl())
        // On the flip card, the author's page is reached through the attribution view.
        views<AttributionTablet>(card).single().performClick()
        assertTrue(texts(screen.openedPage("310 followers")).contains("Lin Park"))
    }
}
