/*
 * Checks storyboard cards in the Technology list and a video on the Food page. The first test
 * moves a storyboard's ViewPager, checks its page indicator's size against dp values scaled by
 * density, taps a story and reads the URL through Screen.openedUrl, then taps Follow on a magazine
 * tile and waits until the server's stored sections for user "0" hold the community. The second
 * flips the Food page's FlipView onto and away from the video's page and checks the shadow
 * VideoView's state after each flip.
 */
package app.issue4

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.viewpager.widget.ViewPager
import app.issue4.Screen.Companion.textView
import app.issue4.Screen.Companion.views
import flipboard.gui.CarouselView
import flipboard.gui.PageIndicatorView
import flipboard.gui.section.FlipView
import flipboard.service.FlipboardManager
import flipboard.gui.section.item.StoryboardItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVideoView
import kotlin.math.roundToInt
import testing.ContentServerRule

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class StoryboardsTest {
    /**
     * JUnit reads the rule through its public getter, so the annotation targets the getter.
     */
    @get:Rule
    val server = ContentServerRule()

    @Test
    fun storyboardPagesMoveAndMagazineTilesFollow() {
        val screen = Screen(server)
        val list = screen.list("topic/technology")
        val storyboard = screen.card(list, "The year in gadgets")
        // Setting currentItem moves without a swipe; the layout after it gives the indicator real
        // measured sizes.
        views<ViewPager>(storyboard).single().currentItem = 1
        screen.layout(storyboard)
        // The carousel's indicator is a row of dots (6dp, 16dp apart) with 14dp above and below.
        val carousel = views<CarouselView>(storyboard).single()
        val dots = views<PageIndicatorView>(carousel).single()
        // Each term is rounded on its own, so with density 2 and 3 dots the width is 3 * 12 + 2 *
        // 32 = 100 px and the height 28 + 12 + 28 = 68 px.
        val px = { dp: Int -> (dp * dots.resources.displayMetrics.density).roundToInt() }
        assertEquals(carousel.viewCount * px(6) + (carousel.viewCount - 1) * px(16), dots.width)
        assertEquals(px(14) + px(6) + px(14), dots.height)
        // openedUrl looks first at the last BrowserFragment's "extra_url", then at any started
        // activity's extra beginning with "http".
        views<StoryboardItemView>(storyboard).single { it.item.title == "Batteries that charge in minutes" }.performClick()
        assertEquals("https://gadgets.example/tech-story-1b", screen.openedUrl())

        val tiles = screen.card(list, "Select more magazines")
        // The last view holding both texts is the innermost one of that tile, so the Follow found
        // belongs to Makers Group and not to a neighbouring tile.
        views<android.view.View>(tiles).last { Screen.texts(it).contains("Makers Group") && Screen.texts(it).contains("Follow") }
                .let { textView(it, "Follow") }.performClick()
        // The follow reaches the server on its own schedule, so the test waits on the server's
        // stored state rather than on the view.
        server.idleUntil { server.server.state().getAsJsonObject("users").getAsJsonObject("0").getAsJsonArray("sections").any { it.asString == "sid/ben/community/1" } }
        assertTrue(server.server.state().getAsJsonObject("users").getAsJsonObject("0").getAsJsonArray("sections").any { it.asString == "sid/ben/community/1" })
    }

    @Test
    fun videoPlaysWhileItsPageIsActive() {
        val screen = Screen(server)
        val page = screen.page("topic/food")
        // The wait ensures the section holds its three items, so page 2 of the flip view exists
        // before it is shown.
        server.idleUntil { FlipboardManager.instance.user.getSectionById("topic/food").items.size == 3 }
        val flipView = views<FlipView>(page).single()
        flipView.setCurrentPage(2, false)
        screen.layout(page)
        val video = views<VideoView>(page).single()
        // The shadow VideoView prepares nothing itself, so the test calls its onPrepared listener
        // with a fresh MediaPlayer to let playback begin.
        shadowOf(video).onPreparedListener.onPrepared(MediaPlayer())
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)

        // Flipping away to page 1 leaves the video's page inactive, which must pause it.
        flipView.setCurrentPage(1, false)
        screen.layout(page)
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).currentVideoState)
    }
}
