/*
 * Each test opens Trending through AdScreens, finds the page's RecyclerView and advances the main
 * looper by set amounts of time so timed ad work runs. The server records tracking posts and pixel
 * hits, which the tests read back as event strings. The screen-size qualifiers shape each case: a
 * short screen so the first page leaves room to scroll, and a tall one so every row lays out. A
 * narrow screen forces the MRAID creative to scale down.
 */
package app.issue9

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.issue9.AdScreens.adEvents
import app.issue9.AdScreens.find
import flipboard.gui.AdContainerView
import flipboard.gui.section.item.AdItemView
import flipboard.mraid.MraidView
import flipboard.service.AdFlipTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import testing.ContentServerRule
import java.time.Duration

/** The ads of a section shown as a list (Trending): native, Facebook, VAST and MRAID ad rows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class ListAdsTest {
    @get:Rule
    val server = ContentServerRule()

    /**
     * Moves the looper clock ahead by millis and runs whatever falls due; with 0 it runs only what
     * is due now.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Only views actually shown count, so hidden labels never appear in the result.
     */
    private fun texts(view: View): List<String> = find(view, TextView::class.java).filter { it.isShown }.map { it.text.toString() }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun facebookAdLoadsForItsPlacementAndShowsWhileAFailedOneIsSkipped() {
        // Clears earlier logs so the fill-error check reads only this test's messages.
        ShadowLog.clear()
        val (controller, section) = AdScreens.openHomeSection(server, "Trending")
        server.idleUntil { section.items.any { it.id == "ad-fb-1001" } }
        // The first page's item ids, in order, with the Facebook ad already inserted.
        assertEquals(listOf("design-1", "ad-mraid-2", "ai-1", "ad-fb-1001", "ad-vast-2"), section.items.map { it.id })

        // Scrolling down shows it and loads the next page, whose Facebook placement has no ad:
        // the error is logged and the item left out.
        val list = find(AdScreens.sectionPage(controller.get(), section), RecyclerView::class.java).first()
        // Scrolling 5000 px on the 640dp screen reaches the end and loads the next page.
        list.scrollBy(0, 5000)
        server.idleUntil { ShadowLog.getLogsForTag(AdFlipTracker.log.tag).any { "trending-unfilled" in it.msg } }
        assertEquals("no ad for placement trending-unfilled: Facebook error No fill (1001)",
                ShadowLog.getLogsForTag(AdFlipTracker.log.tag).last().msg)
        // Still five items: the unfilled placement adds nothing.
        assertEquals(5, section.items.size)

        val card = find(list, AdItemView::class.java).single { "Acme Bikes" in texts(it) }
        card.performClick()
        // A click sends both the tracking post and the pixel hit for the Facebook ad.
        server.idleUntil { adEvents(server).containsAll(listOf("click click-fb-1", "pixel fb-1 click")) }
        assertTrue(adEvents(server).containsAll(listOf("click click-fb-1", "pixel fb-1 click")))
    }

    @Test
    fun vastAndNativeAdsShowWhereBrandSafetyAllowsAndLeavingReleasesTheirViews() {
        val (controller, section) = AdScreens.openHomeSection(server, "Trending")
        server.idleUntil { section.items.any { it.id == "ad-fb-1001" } }
        val list = find(AdScreens.sectionPage(controller.get(), section), RecyclerView::class.java).first()
        // 50 ms of looper time lets the rows bind before the cards are read.
        idle(50)
        val cards = find(list, AdItemView::class.java)
        assertEquals(listOf("Acme Bikes", "Acme Drone"), cards.map { texts(it).last() })
        assertTrue(cards.all { "Sponsored" in texts(it) })
        // Of the two brand-safety ads, the one after "Small models, big jobs" excludes "models";
        // the one after "Type that reads itself" shows.
        assertFalse(section.items.any { it.id == "ad-mraid-3" })
        // A single MRAID container, because ad-mraid-3 was left out by its exclusion.
        val mraid = find(list, AdContainerView::class.java).single()
        // The allowed MRAID ad sits directly after design-1.
        assertEquals("ad-mraid-2", section.items[section.items.indexOf(section.items.first { it.id == "design-1" }) + 1].id)
        val facebookAd = section.items.first { it.id == "ad-fb-1001" }.adHolder
        // The Facebook ad's holder points at one of the cards shown.
        assertTrue(facebookAd.view in cards)

        // Leaving: the cards let go of their ads, the MRAID creative's web view is gone.
        controller.pause().stop().destroy()
        // Destroying the activity clears the holder's view and empties the MRAID view of its
        // child.
        assertEquals(null, facebookAd.view)
        assertEquals(0, find(mraid, MraidView::class.java).single().childCount)
    }

    @Test
    @Config(qualifiers = "w280dp-h2400dp")
    fun listMraidAdIsScaledToItsRowAndReportsOneImpressionAndItsViewingWhenLeft() {
        val (controller, section) = AdScreens.openHomeSection(server, "Trending")
        val list = find(AdScreens.sectionPage(controller.get(), section), RecyclerView::class.java).first()
        idle(50)
        val container = find(list, AdContainerView::class.java).single()
        val mraid = find(container, MraidView::class.java).single()
        // 300 dp wide does not fit the row: scaled to its width.
        assertTrue(mraid.scaleX < 1f)
        // The scaled width must equal the container's width inside its padding, within 1 px.
        assertEquals((container.width - container.paddingLeft - container.paddingRight).toFloat(), mraid.measuredWidth * mraid.scaleX, 1f)

        // Keeps the ad on screen for 2.2 s of looper time, in two steps, before the activity is
        // destroyed.
        idle(1100)
        idle(1100)
        controller.pause().stop().destroy()
        server.idleUntil { "pixel mraid-2 impression" in adEvents(server) }
        val events = adEvents(server)
        // Each event is counted exactly once even though the ad stayed through both steps and was
        // then destroyed.
        assertEquals(1, events.count { it == "impression imp-mraid-2" })
        assertEquals(1, events.count { it == "pixel mraid-2 impression" })
        assertEquals(1, events.count { it == "viewed viewed-mraid-2" })
    }
}
