package app.issue14

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.issue9.AdScreens
import app.issue9.AdScreens.adEvents
import app.issue9.AdScreens.find
import flipboard.gui.section.FlipView
import flipboard.gui.section.item.AdItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import androidx.core.content.edit
import app.settings.NglSetting
import flipboard.service.SharedPrefs
import testing.ContentServerRule
import java.time.Duration

/**
 * Native, Facebook and VAST ads in a section shown as flip pages and as a list: each is a
 * sponsored card, its tap is tracked, and its impression is reported once however often it shows.
 */
@RunWith(RobolectricTestRunner::class)
class FlipAdsTest {
    @get:Rule
    val server = ContentServerRule()

    @Test
    fun nativeAndVastAdsOnFlipPages() = showAds("topic/technology", "Technology", flip = true, "ad-native-1", "ad-vast-1")

    @Test
    fun facebookAdOnFlipPages() = showAds("dynamic/trending", "Trending", flip = true, "ad-fb-1001")

    @Test
    fun nativeAndVastAdsInList() = showAds("topic/technology", "Technology", flip = false, "ad-native-1", "ad-vast-1")

    @Test
    fun facebookAdInList() = showAds("dynamic/trending", "Trending", flip = false, "ad-fb-1001")

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Shows the section as flip pages or as its list, goes to each ad, taps it, leaves and comes back. */
    private fun showAds(sectionId: String, title: String, flip: Boolean, vararg adIds: String) {
        server.server.setSectionFlag(sectionId, "quaraVan", !flip)
        // The display-mode setting (list or flip pages) decides for the sections shown in tabs.
        SharedPrefs.getAppPrefs().edit { putBoolean(NglSetting.KEY, !flip) }
        val (controller, section) = AdScreens.openHomeSection(server, title)
        val page = AdScreens.sectionPage(controller.get(), section)
        val show: (Int) -> Unit = if (flip) {
            val flipView = find(page, FlipView::class.java).single();
            { flipView.setCurrentPage(it, false) }
        } else {
            val list = find(page, RecyclerView::class.java).first { it.adapter?.javaClass?.name?.startsWith("app.feed.card.ListSectionView") == true };
            // Scrolled down to the row, as a user's scroll that loads the next items near the end.
            { list.scrollToPosition(it); idle(); list.scrollBy(0, 1) }
        }
        for (adId in adIds) {
            fun item() = section.items.firstOrNull { it.id == adId }
            fun card() = find(page, AdItemView::class.java).firstOrNull { it.isShown && item()?.let { item -> it.item === (item.refersTo ?: item) } == true }
            // A Facebook ad comes in once its placement has loaded (others may be on a later page).
            server.idleUntil { item() != null }
            // The pages (or rows) in turn, the next items loading on the way, until the ad's card shows.
            val at = (0 until 40).first { show(it); idle(); server.idleUntil { !section.isLoading }; idle(); card() != null }
            val item = item()!!
            val shown = item.refersTo ?: item
            val card = card()!!
            val texts = find(card, TextView::class.java).filter { it.isShown }.map { it.text.toString() }
            assertEquals(listOf("Sponsored", shown.title), texts)

            card.performClick()
            show(0); idle()
            show(at); idle()
            val ad = item.flintAd!!
            val name = ad.click_value.removePrefix("click-")
            val expected = listOf("click ${ad.click_value}", "pixel $name click", "impression ${ad.impressionValue}", "pixel $name impression")
            server.idleUntil { adEvents(server).containsAll(expected) }
            assertTrue(adEvents(server).containsAll(expected))
            assertEquals(expected.map { 1 }, expected.map { event -> adEvents(server).count { it == event } })
        }
    }
}
