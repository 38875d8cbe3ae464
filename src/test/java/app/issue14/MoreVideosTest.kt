/*
 * Opens Technology's list, taps a video card and builds the more-videos activity from the intent
 * that tap recorded. It then checks the screen's texts, and that tapping the other video's row
 * starts a player for that row's own file.
 */
package app.issue14

import androidx.recyclerview.widget.RecyclerView
import app.issue4.Screen
import app.issue4.Screen.Companion.texts
import app.issue4.Screen.Companion.views
import flipboard.activities.GenericFragmentActivity
import flipboard.gui.section.item.VideoItemView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.ContentServerRule

/** A video item of a section opens the section's more-videos screen, whose rows play their videos. */
@RunWith(RobolectricTestRunner::class)
class MoreVideosTest {
    @get:Rule
    val server = ContentServerRule()

    @Test
    fun aVideoOpensMoreVideosAndARowPlaysItsOwnVideo() {
        val screen = Screen(server)
        val list = screen.list("topic/technology")
        views<VideoItemView>(screen.card(list, "Inside a server farm")).single().performClick()

        // Robolectric records the started intent without starting the activity, so the activity is
        // built from that intent.
        val moreVideos = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(screen.activity).nextStartedActivity).setup().get()
        val rows = moreVideos.supportFragmentManager.fragments.single().view as RecyclerView
        // Laying the rows out on each check lets the recycler bind newly loaded rows; the wait
        // ends once the other video's row shows.
        server.idleUntil { screen.layout(rows); "Acme Watch" in texts(rows) }
        assertEquals(listOf("More videos", "Inside a server farm", "Tech Weekly", "A walk through the racks.", "More from Technology", "Acme Watch"),
                texts(moreVideos.window.decorView).filter { it.isNotBlank() })

        (0 until rows.childCount).map { rows.getChildAt(it) }.single { "Acme Watch" in texts(it) }.performClick()
        val play = shadowOf(moreVideos).nextStartedActivity
        // The player is started with a video MIME type and the file's URL on the content server.
        assertEquals("video/*", play.type)
        assertEquals(server.server.url() + "/videos/acme-watch.mp4", play.dataString)
    }
}
