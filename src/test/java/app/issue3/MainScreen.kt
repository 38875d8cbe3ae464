package app.issue3

import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.content.edit
import app.R
import app.carousel.HomeCarouselAdapter
import app.quaravan.TopicSectionContainer
import contentserver.ContentServer
import flipboard.activities.LaunchActivity
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlapServer
import flipboard.service.SharedPrefs
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testing.ContentServerRule
import java.time.Duration

/**
 * The main screen as a new user reaches it: LaunchActivity, then the screen it starts (from
 * [state] when given), on a 1080×1920 display, its favourites loaded.
 */
class MainScreen(private val server: ContentServerRule, state: Bundle? = null) {
    val controller: ActivityController<HomeCarouselActivity>

    init {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val intent = shadowOf(launch).nextStartedActivity
        controller = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent)
                .let { if (state == null) it.setup() else it.setup(state) }
        idleUntil { carousel.adapter!!.count > 2 }
    }

    val activity: HomeCarouselActivity get() = controller.get()
    val carousel: HomeCarouselViewPager get() = activity.findViewById(R.id.home_carousel_viewpager)
    val titles: ViewGroup get() = activity.findViewById(R.id.home_carousel_title_slider)
    val tabs: ViewGroup get() = activity.findViewById(R.id.bottom_nav_ui_bottom_nav)
    val shownTab: View get() = activity.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).currentView
    val root: View get() = activity.window.decorView

    /** The carousel moved to [position]: its section page, once it shows the section's items. */
    fun sectionPage(position: Int): TopicSectionContainer {
        carousel.currentItem = position
        settle()
        val pages = carousel.adapter as HomeCarouselAdapter
        idleUntil { pages.getPageContent(position)?.getFeedItems()?.isNotEmpty() == true }
        return pages.getPageContent(position) as TopicSectionContainer
    }

    /**
     * One frame: 16 ms of the main looper, then the screen laid out and drawn (Robolectric draws
     * nothing itself, and scrolls such as the carousel's move as they are drawn).
     */
    private fun frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        root.draw(Canvas())
    }

    /** Runs frames until [done] holds (network answers included); fails after five seconds. */
    fun idleUntil(done: () -> Boolean) {
        server.idleUntil { frame(); done() }
        assertTrue("still waiting after 5 s", done())
    }

    /** Runs 40 frames, so animations settle. */
    fun settle() = repeat(40) { frame() }

    /** A finger dragged over [view] from one point to another, in ten moves. */
    fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, step: Int) {
            val event = MotionEvent.obtain(start, start + step * 10, action, fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, 0)
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, step)
        send(MotionEvent.ACTION_UP, 10)
    }

    /** The first shown text view under [view] with this text. */
    fun text(view: View, text: String): TextView? = shownViews(view).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    /** The texts shown under [view], in layout order. */
    fun texts(view: View): List<String> = shownViews(view).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

    /** The first shown view of this type under [view]. */
    inline fun <reified T : View> find(view: View): T = shownViews(view).filterIsInstance<T>().first()

    fun shownViews(view: View): List<View> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { shownViews(view.getChildAt(it)) }
        else -> listOf(view)
    }

    /**
     * Robolectric draws no frames, so a view animation that reports its end while drawn (the
     * pull-to-refresh spinner's) is drawn here frame by frame, at the looper's time.
     */
    fun drawFrames(parent: ViewGroup, child: View, frames: Int) {
        val drawChild = ViewGroup::class.java.getDeclaredMethod("drawChild", Canvas::class.java, View::class.java, Long::class.javaPrimitiveType)
        drawChild.isAccessible = true
        repeat(frames) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            drawChild.invoke(parent, Canvas(), child, SystemClock.uptimeMillis())
        }
    }

    /** The content server goes away: the app's calls fail until [serverBack]. */
    fun serverGone() = server.server.stop()

    /** A content server answers again, at a new address the app is pointed at. */
    fun serverBack() {
        server.server = ContentServer.start()
        SharedPrefs.getAppPrefs().edit(commit = true) { putString(FlapServer.PREF_KEY, server.server.url()) }
    }
}
