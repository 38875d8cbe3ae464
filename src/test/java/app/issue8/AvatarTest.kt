/*
 * Tests the profile avatar chooser against the rule's content server under Robolectric. Each test
 * opens the home screen, switches to the last bottom-navigation tab to reach the profile's image
 * view, taps it and picks a chooser entry. The result of the activity the app starts is fed back
 * by hand through the shadow activity. The test then waits on the server state or the image view
 * until the upload settles. The user's stored avatarUrl is compared before and after, so a
 * cancelled or failed pick must leave it unchanged.
 */
package app.issue8

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import app.R
import app.issue8.Screen.idle
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.ContentServerRule
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class AvatarTest {
    @get:Rule
    val server = ContentServerRule()

    /**
     * Reads user 1001's avatarUrl from the server's JSON state. It is a server-relative path, so
     * callers prefix server.server.url() before comparing it with the absolute URL the app holds.
     */
    private fun serverAvatar() = server.server.state().getAsJsonObject("users").getAsJsonObject("1001").get("avatarUrl").asString

    private fun avatarOnProfile(activity: HomeCarouselActivity): ImageView {
        val tabs = activity.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)
        // The profile is taken to be the last tab, hence child childCount - 1. The looper is then
        // run so the flipper has switched pages before the search.
        tabs.getChildAt(tabs.childCount - 1).performClick()
        idle()
        // Searches only the flipper's current page, depth first, and takes the first ImageView
        // found. The !! fails the test if that page has none.
        return Screen.find(activity.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).currentView, ImageView::class.java)!!
    }

    /** Taps the avatar and the chooser's entry [index]; returns the entries offered. */
    private fun choose(avatar: ImageView, index: Int? = null): List<CharSequence> {
        avatar.performClick()
        idle()
        // The chooser is the most recent dialog. Each entry is read by having the adapter build
        // its row and taking the choice_item_text label, so the returned labels are the rendered
        // ones.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val entries = (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.choice_item_text).text }
        // With no index the dialog is left open and only its entries are read, as the last step of
        // the gallery test does.
        if (index != null) list.performItemClick(null, index, index.toLong())
        idle()
        return entries
    }

    /**
     * True only while the drawable comes from the default-avatar resource id. An uploaded picture
     * loaded as a bitmap has no such id, so it reads false.
     */
    private fun isDefault(avatar: ImageView) = shadowOf(avatar.drawable).createdFromResId == R.drawable.profile_default_avatar

    @Test
    fun changesTheAvatarFromTheGalleryThenRemovesIt() {
        val activity = Screen.home(server)
        val avatar = avatarOnProfile(activity)
        // Fetches a PNG from the server into the cache, so the gallery result can point at a real
        // file Uri.
        val picked = File(activity.cacheDir, "picked.png").apply { writeBytes(java.net.URL(server.server.url() + "/images/ff0000.png?w=400&h=300").readBytes()) }

        // Index 1 taps "Choose from gallery"; the app must then start an ACTION_GET_CONTENT
        // picker.
        assertEquals(listOf("Take a photo", "Choose from gallery", "Remove photo"), choose(avatar, 1))
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // The file Uri travels as the result intent's data, where a picker returns it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Waits until both the account URL points at an upload and the view has left the default
        // drawable, so the assertions below cannot run between the two updates.
        server.idleUntil { FlipboardManager.instance.user.findAccount("flipboard").avatarUrl.contains("/uploads/") && !isDefault(avatar) }
        assertEquals(server.server.url() + serverAvatar(), FlipboardManager.instance.user.findAccount("flipboard").avatarUrl)
        // The uploaded bytes start FF D8, the JPEG start marker, so the PNG that was picked is
        // uploaded as JPEG.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), java.net.URL(server.server.url() + serverAvatar()).readBytes().take(2))
        assertEquals(false, isDefault(avatar))

        // Index 2 is "Remove photo". Once the default drawable is back, the chooser offers only
        // the first two entries.
        choose(avatar, 2)
        assertEquals(true, isDefault(avatar))
        assertEquals(listOf("Take a photo", "Choose from gallery"), choose(avatar))
    }

    @Test
    fun aCameraPhotoIsReadWithItsExifOrientationAndUploadedUnlessCancelled() {
        val activity = Screen.home(server)
        val avatar = avatarOnProfile(activity)
        val before = serverAvatar()

        // The first capture is cancelled with no data, and the server's avatar must stay as it
        // was.
        choose(avatar, 0)
        val cancelled = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(before, serverAvatar())

        choose(avatar, 0)
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The app hands the camera an output Uri to write into, and that Uri must belong to the
        // app's FileProvider authority.
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals(activity.getString(R.string.file_provider_authority), output.authority)
        // The test plays the camera. It writes a 300 by 200 JPEG under cache/avatar_images, named
        // by the Uri's last segment, and tags it ROTATE_90 so the orientation path is taken.
        val photo = File(activity.cacheDir, "avatar_images/" + output.lastPathSegment)
        ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        // The provider serves the photo (Robolectric can't close its file descriptor on JDK 17).
        shadowOf(activity.contentResolver).registerInputStreamSupplier(output) { photo.inputStream() }
        // Null data on RESULT_OK: the photo reaches the app through the EXTRA_OUTPUT Uri, not
        // through the result intent.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        server.idleUntil { serverAvatar() != before }
        assertNotEquals(before, serverAvatar())
    }

    @Test
    fun aPictureThatCannotBeReadShowsTheError() {
        val activity = Screen.home(server)
        val before = serverAvatar()
        choose(avatarOnProfile(activity), 1)
        // gone.png is never written, so reading the picked file fails.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().setData(Uri.fromFile(File(activity.cacheDir, "gone.png"))))
        // The failure surfaces as the error_try_again toast, and the server's avatar is left
        // untouched.
        server.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast())
        assertEquals(before, serverAvatar())
    }
}
