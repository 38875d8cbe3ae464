/*
 * Checks that in a list section, only the ad card whose item has a picture shows one. The test
 * opens the Trending home section and waits until the Facebook ad item is among its items. It
 * scrolls the card list down and back to its start. It then finds each ad card by its title text
 * and checks that card's single picture.
 */
package app.issue22

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.issue9.AdScreens
import app.issue9.AdScreens.find
import flipboard.gui.section.item.AdItemView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.ContentServerRule

/** A list section's ad cards show a picture only where the ad's item has a picture URL. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class AdPictureTest {
    @get:Rule
    val server = ContentServerRule()

    @Test
    fun aFacebookAdsCardShowsNoPictureBesideAnAdWithOne() {
        val (controller, section) = AdScreens.openHomeSection(server, "Trending")
        // Waits on the section's item data, so the list may not yet show the ad card when this
        // returns.
        server.idleUntil { section.items.any { it.id == "ad-fb-1001" } }
        val list = find(AdScreens.sectionPage(controller.get(), section), RecyclerView::class.java).first()
        // After the scroll down and back, the list stands at its start again, having passed over
        // its later rows on the way.
        list.scrollBy(0, 5000)
        list.scrollBy(0, -5000)
        // `single` throws unless exactly one ad card has a text view with this title, and again
        // unless that card holds exactly one ImageView.
        fun picture(title: String) = find(list, AdItemView::class.java).single { card -> find(card, TextView::class.java).any { it.text == title } }
                .let { find(it, ImageView::class.java).single() }
        // Acme Drone's picture gets a drawable only once its image has loaded, so its shown state
        // is checked only after that.
        server.idleUntil { picture("Acme Drone").drawable != null }
        assertTrue(picture("Acme Drone").isShown)
        // This card still holds an ImageView, but it is not shown.
        assertFalse(picture("Acme Bikes").isShown)
    }
}
