/*
 * Tests the Flip sheet that files a feed item into one of the user's magazines or groups. Most
 * tests tap Flip in the first card's item menu and wait until the sheet's RecyclerView lists the
 * GROUPS header. They then click a row picked by its visible text and read the new item back from
 * the server's section JSON. rows() sees only the rows the RecyclerView has attached, and the
 * h2000dp qualifier gives the list enough height to attach them all. Signed-out users, unconfirmed
 * emails, users without magazines, local pictures and a stopped server each take their own branch.
 */
package app.issue8

import android.Manifest
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.issue8.Screen.idle
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.FLMentionEditText
import flipboard.gui.MentionSheet
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.ContentServerRule
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class FlipTest {
    @get:Rule
    val server = ContentServerRule()

    /**
     * The server-side items of the section with this id, read anew on each call so waits see new
     * flips.
     */
    private fun items(magazine: String) = server.server.state().getAsJsonObject("sections").getAsJsonObject(magazine).getAsJsonArray("items")

    /** The picker's rows as shown: a header's text or a row's title. */
    private fun rows(activity: FlipboardActivity) = Screen.find(activity.bottomSheet.getSheetView()!!, RecyclerView::class.java)!!.let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.associateBy { (it.findViewById<TextView>(R.id.header) ?: it.findViewById(R.id.title)).text.toString() }
    }

    @Test
    fun flipsAnItemIntoAMagazineWithACaptionAndMention() {
        val activity = Screen.home(server)
        Screen.itemMenu(activity, "Flip")
        server.idleUntil { "GROUPS" in rows(activity) }
        // Keys follow the order rows are laid out, because associateBy builds a LinkedHashMap. Two
        // rows with the same text would collapse into one key.
        assertEquals(listOf("Magazines", "Create new magazine", "Ada's Picks", "Ada's Drafts", "GROUPS", "Makers Group"), rows(activity).keys.toList())

        // The caption is padded with spaces, and the stored title comes back trimmed. @benw is
        // turned into a mention entry with id flipboard/benw.
        Screen.find(activity.bottomSheet, FLMentionEditText::class.java)!!.setText(" Worth a read, @benw ")
        rows(activity).getValue("Ada's Picks").performClick()
        // Finds the new item by its flip- id prefix among the magazine's items; it is null until
        // the server stores it.
        val flipped = { items("sid/ada/magazine/1").map { it.asJsonObject }.firstOrNull { it.get("id").asString.startsWith("flip-") } }
        server.idleUntil { flipped() != null }
        val flip = flipped()!!
        assertEquals("https://chipnews.example/tech-1", flip.get("sourceURL").asString)
        assertEquals("Worth a read, @benw", flip.get("title").asString)
        assertEquals("flipboard/benw", flip.getAsJsonArray("mentions")[0].asJsonObject.get("id").asString)
        assertEquals("Flipped to Ada's Picks", ShadowToast.getTextOfLatestToast())
        // A successful flip toasts "Flipped to" plus the magazine name and closes the sheet.
        assertFalse(activity.bottomSheet.isSheetShowing)
    }

    @Test
    fun withoutMagazinesTheUserGetsTemplatesAndAnUnconfirmedEmailIsAskedToConfirm() {
        // Ben has no magazines, so the picker lists templates under "Suggested magazines" in their
        // place.
        val activity = Screen.home(server, "ben@example.com", "secret2")
        // The group's item count before the tap, used to prove that the blocked flip adds nothing.
        val groupItems = items("sid/ben/community/1").size()
        Screen.itemMenu(activity, "Flip")
        server.idleUntil { "GROUPS" in rows(activity) }
        assertEquals(listOf("Magazines", "Create new magazine", "Suggested magazines", "Photo picks", "Envy list", "Recommendations", "GROUPS", "Makers Group"),
                rows(activity).keys.toList())

        // With an unconfirmed email, flipping into the group opens a "Confirm your email" dialog
        // instead of posting.
        rows(activity).getValue("Makers Group").performClick()
        idle()
        assertEquals("Confirm your email", ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        assertEquals(groupItems, items("sid/ben/community/1").size())

        // A template row starts magazine creation for a result, passing the template's name as
        // EXTRA_TITLE.
        rows(activity).getValue("Envy list").performClick()
        val create = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CreateCustomMagazineActivity::class.java.name, create.component!!.className)
        assertEquals("Envy list", create.getStringExtra(CreateCustomMagazineActivity.EXTRA_TITLE))
    }

    @Test
    fun signedOutUsersAreSentToLogInWhenTheyFlip() {
        // A null email skips login. Flip then starts the login activity, and no sheet is left
        // showing.
        val guest = Screen.home(server, null)
        Screen.itemMenu(guest, "Flip")
        assertEquals(AccountLoginActivity::class.java.name, shadowOf(guest).nextStartedActivity.component!!.className)
        assertFalse(guest.bottomSheet.isSheetShowing)
    }

    @Test
    fun aPictureOnTheDeviceIsUploadedBeforeItIsFlippedOnlyWithReadPermission() {
        val activity = Screen.home(server)
        val picture = File(activity.cacheDir, "beach.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // A local picture: its sourceURL is a file path on the device, not a web URL.
        val item = Screen.item("""{"id":"local-1","type":"image","sourceURL":"${picture.path}"}""")
        val section = FlipboardManager.instance.user.sections.first()
        // Counts calls of the sheet's completion callback. It must stay 0 after the denial and
        // reach 1 after the granted flip.
        var done = 0
        fun flip() {
            // The sheet is built directly with the local item, bypassing the item menu, and shown
            // in the activity's bottom sheet.
            val sheet = MentionSheet(activity, section, item, "At the beach", "test", { done++ }, false)
            activity.bottomSheet.showWithSheetView(sheet.view)
            server.idleUntil { "Ada's Drafts" in rows(activity) }
            rows(activity).getValue("Ada's Drafts").performClick()
        }

        flip()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // -1 is PERMISSION_DENIED. The app toasts error_no_wifi and calls no completion.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        idle()
        assertEquals(activity.getString(R.string.error_no_wifi), ShadowToast.getTextOfLatestToast())
        assertEquals(0, done)

        // Granting ahead of time means the second flip goes straight to the upload.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        flip()
        server.idleUntil { items("sid/ada/magazine/2").size() > 0 }
        val url = items("sid/ada/magazine/2")[0].asJsonObject.get("sourceURL").asString
        // The flipped item's URL points at the server's upload, which holds the file's three bytes
        // unchanged.
        assertTrue(url, url.startsWith(server.server.url() + "/uploads/"))
        assertEquals(listOf<Byte>(1, 2, 3), java.net.URL(url).readBytes().toList())
        assertEquals(1, done)
    }

    @Test
    fun aFlipTheServerCannotTakeShowsTheError() {
        val activity = Screen.home(server)
        Screen.itemMenu(activity, "Flip")
        server.idleUntil { "GROUPS" in rows(activity) }
        // Stopping the server after the picker has loaded makes the flip request itself fail.
        server.server.stop()
        rows(activity).getValue("Ada's Picks").performClick()
        // The toast count spans the whole test, so the wait needs at least two toasts before the
        // latest one is checked against error_no_server.
        server.idleUntil { ShadowToast.shownToastCount() > 1 }
        assertEquals(activity.getString(R.string.error_no_server), ShadowToast.getTextOfLatestToast())
    }
}
