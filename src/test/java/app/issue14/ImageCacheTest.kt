/*
 * Chooses external storage as the cache location and opens the Science topic from Technology
 * twice, waiting each time for its full-page picture. It then checks that the server was asked for
 * that image only once and that the cache journal exists in the external download-cache directory.
 */
package app.issue14

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.core.content.edit
import app.R
import app.feed.card.SectionActionBar
import app.issue4.Screen
import app.issue4.Screen.Companion.views
import flipboard.gui.FLMediaView
import flipboard.gui.section.item.CoverItemView
import flipboard.preference.StoragePreferences
import flipboard.service.FlipboardManager
import flipboard.service.SharedPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.ContentServerRule
import java.io.File

/** Images come through the app's HTTP cache, kept where the Settings' cache location says. */
@RunWith(RobolectricTestRunner::class)
class ImageCacheTest {
    @get:Rule
    val server = ContentServerRule()

    @Test
    fun anImageShownTwiceIsDownloadedOnceIntoTheChosenLocation() {
        // External storage was chosen in Settings before this start of the app.
        SharedPrefs.getAppPrefs().edit { putString(StoragePreferences.KEY_LOCATION, StoragePreferences.StorageLocation.EXTERNAL_STORAGE.name) }
        val screen = Screen(server)
        val technology = screen.list("topic/technology")
        repeat(2) {
            // The Science topic, opened from Technology, starts with a full-page picture.
            views<CoverItemView>(screen.card(technology, "Science")).single().performClick()
            val page = screen.openedPage("A new moon for Saturn")
            val picture = views<FLMediaView>(page).first { it.id == R.id.package_item_generic_image }.getChildAt(0) as ImageView
            // The picture loads asynchronously; waiting for a bitmap ensures the download finished
            // before going back.
            server.idleUntil { picture.drawable is BitmapDrawable }
            views<SectionActionBar>(page).single().backButton.performClick()
        }

        // The second visit must be served from the cache, so exactly one GET for the image reaches
        // the server.
        assertEquals(1, server.server.calls().count { it == "GET /images/7b1fa2.png" })
        assertTrue(File(FlipboardManager.instance.appContext.getExternalFilesDir("download-cache"), "journal").exists())
    }
}
