/*
 * Exercises the edit-home sheet opened from the carousel header and checks both the "favorites"
 * list the server stores for user "0" and the carousel after the sheet closes. openSheet taps the
 * edit button and waits until every adapter row is a laid-out child, because row and drag reach
 * rows only through getChildAt. drag sends a hand-made touch gesture to a row's reorder handle;
 * each test then waits on the server's stored list before asserting it. The last test checks that
 * the carousel adapter keeps a page object through an edit and drops it once the pager moves away.
 */
package app.issue5

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.carousel.HomeCarouselAdapter
import app.carousel.SectionItemView
import app.issue5.Home.Companion.stored
import app.issue5.Home.Companion.texts
import flipboard.io.TopicRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import testing.ContentServerRule
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EditHomeTest {
    /**
     * JUnit reads the rule through its public getter.
     */
    @get:Rule
    val server = ContentServerRule()

    @Test
    fun editHomeReordersRemovesHidesAndUnhidesAndTheCarouselFollows() {
        val home = Home(server)
        val list = openSheet(home)
        // Cover stories lead; the dynamic feed doesn't count toward the limit.
        assertEquals("3 of 10 sections on Home", texts(home.dialog().window!!.decorView).first())

        // Row 0 is cover stories, so row 1 is Technology; dropping it on Food at row 3 gives
        // travel, food, technology, trending.
        drag(list, from = 1, to = 3)
        // The new order reaches the server later, so the wait is on its first entry.
        server.idleUntil { stored(server, "0", "favorites").first() == "topic/travel" }
        assertEquals(listOf("topic/travel", "topic/food", "topic/technology", "dynamic/trending"), stored(server, "0", "favorites"))

        // Removing a favourite asks first; nothing is stored until the alert is accepted.
        row(list, "Travel").removeButton.performClick()
        // Idling lets the alert show before its texts are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Remove from Home", "Cancel", "Remove"), texts(home.dialogWith("Remove").window!!.decorView))
        home.accept("Remove")
        server.idleUntil { "topic/travel" !in stored(server, "0", "favorites") }

        // For the dynamic feed the same button opens a popup menu instead of an alert.
        row(list, "Trending").removeButton.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals("Hide forever", menu.menu.getItem(0).title)
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        // Hiding moves the row under a "Manage hidden" part of the list and stores the id in
        // "optOuts".
        server.idleUntil { texts(list).contains("Manage hidden") }
        assertEquals(listOf("dynamic/trending"), stored(server, "0", "optOuts"))

        row(list, "Trending").removeButton.performClick() // the hidden row's plus
        server.idleUntil { !texts(list).contains("Manage hidden") }
        // Cancelling closes the sheet; the carousel then rebuilds its pages in the stored order.
        home.dialog().cancel()
        server.idleUntil { home.titles() == listOf("Cover Stories", "Food", "Technology", "Trending") }
        // Trending stays in favourites after being hidden and shown again.
        assertEquals(listOf("topic/food", "topic/technology", "dynamic/trending"), stored(server, "0", "favorites"))
        assertEquals(listOf("Cover Stories", "Food", "Technology", "Trending"), home.titles())
    }

    @Test
    fun aSectionAddedAfterADynamicFeedIsDraggedAboveIt() {
        val home = Home(server)
        val design = Home.section("topic/design")
        // blockingFirst waits for the add to finish, so the sheet opens with Design as its last
        // row.
        TopicRegistry.addSectionToHome(design, "test").blockingFirst()
        val list = openSheet(home)
        // Six rows: cover stories, the four stored favourites and Design.
        assertEquals(6, list.adapter!!.itemCount)

        drag(list, from = 5, to = 3) // Design, below Trending, up above Food
        // Favourites hold no cover stories, so row 3 in the sheet is index 2 in the stored list.
        server.idleUntil { stored(server, "0", "favorites").indexOf("topic/design") == 2 }
        assertEquals(listOf("topic/technology", "topic/travel", "topic/design", "topic/food", "dynamic/trending"), stored(server, "0", "favorites"))
        // Reads the list's own children, checking the rows were moved on screen as well as on the
        // server.
        assertEquals(listOf("Cover Stories", "Technology", "Travel", "Design", "Food", "Trending"),
                (0 until list.childCount).map { (list.getChildAt(it) as SectionItemView).titleTextView.text.toString() })
    }

    @Test
    fun aPageKeptThroughAnEditOfHomeIsGoneOnceDestroyed() {
        val home = Home(server)
        val pages = home.pager.adapter as HomeCarouselAdapter
        // Pages are made after the server answers; the wait ensures page 1 exists before it is
        // kept for comparison.
        server.idleUntil { pages.getPageContent(1) != null }
        val technology = pages.getPageContent(1)!!
        // Edit home: Travel removed. The pages of the cover stories and Technology are kept.
        val list = openSheet(home)
        val sheet = home.dialog()
        row(list, "Travel").removeButton.performClick()
        home.accept("Remove")
        sheet.cancel()
        server.idleUntil { pages.count == 5 }
        // The very same object must still sit at index 1.
        assertSame(technology, pages.getPageContent(1))

        // On the last page Technology's page is destroyed: its place holds no page until it is made again.
        home.pager.currentItem = pages.count - 1
        home.settle()
        assertNull(pages.getPageContent(1))
        home.pager.currentItem = 1
        home.settle()
        // Coming back builds a new page in that place.
        assertNotSame(technology, pages.getPageContent(1))
    }

    private fun openSheet(home: Home): RecyclerView {
        home.activity.findViewById<View>(R.id.home_carousel_header_edit_home).performClick()
        val list = home.dialog().findViewById<RecyclerView>(R.id.favorites_reorder_recycler_view)
        // row and drag only see laid-out children, so all adapter rows must be children before
        // either is used.
        server.idleUntil { list.childCount > 0 && list.childCount == list.adapter!!.itemCount }
        return list
    }

    private fun row(list: RecyclerView, title: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .filterIsInstance<SectionItemView>().single { it.titleTextView.text == title }

    /** Drags the row at [from] by its handle onto the row at [to], as a finger would. */
    private fun drag(list: RecyclerView, from: Int, to: Int) {
        val row = list.getChildAt(from) as SectionItemView
        val handle = row.reorderHandleView
        // The handle's centre in list coordinates: the row's offset in the list plus the handle's
        // offset in the row.
        val x = (row.left + handle.left + handle.width / 2).toFloat()
        var y = (row.top + handle.top + handle.height / 2).toFloat()
        // The finger moves 4 px per event, downward when the target is below.
        val step = if (to > from) 4f else -4f
        // With rows 160 px tall, moving down ends 4 * 160 / 16 = 40 px beyond the gap between the
        // two rows' tops.
        val end = y + list.getChildAt(to).top - row.top + step * row.height / 16 // a little past the target's middle
        // Every event carries the same time.
        val time = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        while (if (step > 0) y < end else y > end) {
            y += step
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0))
            // Idling after each move lets the list react before the next one.
            shadowOf(Looper.getMainLooper()).idle()
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0))
        // A second of idle time lets the drop settle and the new order be saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
