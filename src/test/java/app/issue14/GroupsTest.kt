/*
 * Shows Travel as a card list on a 400x800 dp screen and finds its group card. It then moves the
 * group's carousel to the second story and checks that tapping that story opens its URL.
 */
package app.issue14

import androidx.viewpager.widget.ViewPager
import app.issue4.Screen
import app.issue4.Screen.Companion.texts
import app.issue4.Screen.Companion.views
import flipboard.gui.section.item.ItemCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.ContentServerRule

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class GroupsTest {
    @get:Rule
    val server = ContentServerRule()

    @Test
    fun groupShowsItsStoriesAsACarouselEachOpeningItsStory() {
        // Travel shown as its card list.
        server.server.setSectionFlag("topic/travel", "quaraVan", true)
        val screen = Screen(server)
        val list = screen.list("topic/travel")
        val group = screen.card(list, "Weekend escapes")
        assertTrue("Two days in Lisbon" in texts(group))

        // Laying the group out after the page change lets the pager attach the new page's views
        // before the card is searched for.
        views<ViewPager>(group).single().currentItem = 1
        screen.layout(group)
        views<ItemCardView>(group).single { it.item.title == "Huts above the clouds" }.performClick()
        assertEquals("https://alps.example/travel-group-1b", screen.openedUrl())
    }
}
