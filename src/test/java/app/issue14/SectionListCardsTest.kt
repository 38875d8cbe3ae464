/*
 * Robolectric checks on the Science topic's list, reached by tapping the Science cover card in
 * Technology's list. science() makes that tap, waits for the page that opens with the Saturn
 * story, and returns the list. Each test starts from that list and reads its cards through Screen.
 * One test looks for a card holding a magazine recommendation. The other compares card heights
 * with the list's height.
 */
package app.issue14

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.issue4.Screen
import app.issue4.Screen.Companion.texts
import app.issue4.Screen.Companion.views
import flipboard.gui.section.item.CoverItemView
import flipboard.gui.section.item.MagazineRecommendationCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.ContentServerRule

/** The Science topic, opened from Technology's link to it: its list's first card and its sidebar's magazines. */
@RunWith(RobolectricTestRunner::class)
class SectionListCardsTest {
    @get:Rule
    val server = ContentServerRule()

    private val screen by lazy { Screen(server) }

    private fun science(): RecyclerView {
        views<CoverItemView>(screen.card(screen.list("topic/technology"), "Science")).single().performClick()
        val page = screen.openedPage("A new moon for Saturn")
        // The first RecyclerView whose adapter class name starts with the ListSectionView prefix
        // is taken, so nested adapter classes of that name also match. A null adapter never
        // matches.
        return views<RecyclerView>(page).first { it.adapter?.javaClass?.name?.startsWith("app.feed.card.ListSectionView") == true }
    }

    @Test
    fun recommendedMagazinesOfTheSidebarShowInTheList() {
        val list = science()
        val card = screen.cards(list).first { views<MagazineRecommendationCardView>(it).isNotEmpty() }
        assertTrue(texts(card).containsAll(listOf("Cleo's Team", "Ada's Picks")))
    }

    @Test
    fun anEligibleFirstItemFillsThePage() {
        val list = science()
        val first = screen.card(list, "A new moon for Saturn")
        // The eligible first item is exactly as tall as the list, and so is its generic image. A
        // later card, such as the bee story, must stay shorter.
        assertEquals(list.height, first.height)
        assertEquals(list.height, first.findViewById<View>(R.id.package_item_generic_image).height)
        assertTrue(screen.card(list, "Why bees dance").height < list.height)
    }
}
