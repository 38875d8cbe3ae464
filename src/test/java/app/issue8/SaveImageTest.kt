/*
 * Tests saving an item's image to the device gallery from the item menu. The content resolver is
 * faked by registering an output stream and an input stream for the MediaStore Uri the app's first
 * insert gets. The test can then read back the bytes written and check the Uri that is shared.
 * Permission requests are answered by calling onRequestPermissionsResult directly. A grant leads
 * to a save and a notification, and a denial leads to app settings. A blocked source never starts
 * a save, and a failed download shows a retry dialog tagged save_failed.
 */
package app.issue8

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.issue8.Screen.idle
import app.ui.ImageSaver
import flipboard.gui.section.SectionActions
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.ContentServerRule
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class SaveImageTest {
    @get:Rule
    val server = ContentServerRule()

    @Test
    fun savesAnArticleImageToTheGalleryAndNotifiesWithShare() {
        val activity = Screen.home(server)
        // The gallery store: what the app writes for the first image inserted into it.
        val saved = ByteArrayOutputStream()
        val stored = Uri.parse("content://media/external_primary/images/media/1")
        val resolver = shadowOf(activity.contentResolver)
        resolver.registerOutputStream(stored, saved)
        // Serves the same buffer back, so anything opening the stored Uri reads exactly what the
        // app wrote.
        resolver.registerInputStreamSupplier(stored) { saved.toByteArray().inputStream() }

        Screen.itemMenu(activity, "Save image")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // 0 is PERMISSION_GRANTED, which starts the download.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        idle()
        // A fragment tagged saving_image shows while the save runs and is gone once the toast
        // appears.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("saving_image"))
        server.idleUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Image saved", ShadowToast.getTextOfLatestToast())
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("saving_image"))
        val insert = resolver.insertStatements.single().contentValues
        assertEquals("image/png", insert.getAsString("mime_type"))
        // The inserted title is the item's title followed by a dash and a suffix.
        assertTrue(insert.getAsString("title").startsWith("Chips get smaller again-"))
        // The written bytes start 89 50, the PNG signature, matching the image/png mime type.
        assertEquals(listOf(0x89.toByte(), 'P'.code.toByte()), saved.toByteArray().take(2))
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Share", notification.actions.single().title)
        // The notification's only action, Share, carries the gallery Uri as EXTRA_STREAM in its
        // pending intent.
        assertEquals(stored, shadowOf(notification.actions.single().actionIntent).savedIntent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun aDeniedPermissionPointsToTheAppSettings() {
        val activity = Screen.home(server)
        Screen.itemMenu(activity, "Save image")
        val request = shadowOf(activity).lastRequestedPermission
        // -1 denies, after which a Settings button is expected among the window's buttons.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        idle()
        Screen.all(activity.window.decorView, Button::class.java).single { it.text == "Settings" }.performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent targets this app's details page through a package: Uri.
        assertEquals("package:" + activity.packageName, settings.dataString)
        // A denial never shows the saving fragment.
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("saving_image"))
    }

    @Test
    fun anImageFromABlockedSourceIsNotOffered() {
        val activity = Screen.home(server)
        // An item from a blocked source host: its overflow menu drops "Save image", leaving only
        // Flip and Share.
        val blocked = Screen.item("""{"id":"b","type":"post","title":"B","sourceURL":"https://getty.example/b","image":{"largeURL":"/images/123456.png"}}""")
        val section = FlipboardManager.instance.user.sections.first()
        SectionActions.showOverflowMenu(activity, Screen.firstCard(activity)!!, blocked, section, true)
        assertEquals(listOf("Flip", "Share"), Screen.popupMenu(null))
        // The source's "www." is ignored too.
        val www = Screen.item("""{"id":"w","type":"post","title":"W","sourceURL":"https://www.getty.example/w","image":{"largeURL":"/images/123456.png"}}""")
        SectionActions.showOverflowMenu(activity, Screen.firstCard(activity)!!, www, section, true)
        assertEquals(listOf("Flip", "Share"), Screen.popupMenu(null))

        // Calling the saver directly for the blocked item also does nothing, and no saving
        // fragment appears.
        ImageSaver.saveImage(activity, blocked, section)
        idle()
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("saving_image"))
    }

    @Test
    fun aFailedDownloadOffersToRetry() {
        val activity = Screen.home(server)
        // Granted up front, so saveImageWithPermission skips the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The largeURL /uploads/404 fails to download, which makes the save fail.
        val missing = Screen.item("""{"id":"m","type":"post","title":"M","sourceURL":"https://photo.example/m","image":{"largeURL":"/uploads/404"}}""")
        ImageSaver.saveImageWithPermission(activity, missing, null)
        server.idleUntil { activity.supportFragmentManager.findFragmentByTag("save_failed") != null }

        val failed = activity.supportFragmentManager.findFragmentByTag("save_failed") as DialogFragment
        (failed.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button retries. The wait is for a save_failed fragment other than the first
        // one, meaning the retry failed too.
        server.idleUntil { activity.supportFragmentManager.findFragmentByTag("save_failed").let { it != null && it !== failed } }
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("save_failed").takeIf { it !== failed })
        // Two attempts leave exactly two save_image usage events on the server.
        assertEquals(2, server.server.usageEvents().count { it.toString().contains("save_image") })
    }
}
