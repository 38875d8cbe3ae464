package invite

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.core.content.FileProvider
import app.R
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AppLogger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Invites someone to contribute to a magazine: a picture of the screen as it is, and the invite
 * sent through whichever app the user picks (mail, messages...).
 */
object InviteHelper {
    private const val SCREENSHOT_DIR = "invite_images"

    /**
     * Saves what the activity shows now as a picture in the app's cache, shared through the app's
     * file provider; null when it can't be taken.
     */
    @JvmStatic
    fun captureScreenshot(activity: FlipboardActivity): Uri? {
        val view = activity.window?.decorView ?: return null
        if (view.width <= 0 || view.height <= 0) return null
        return try {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val dir = File(activity.cacheDir, SCREENSHOT_DIR).apply { mkdirs() }
            val file = File(dir, "invite_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            bitmap.recycle()
            FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), file)
        } catch (e: IOException) {
            AppLogger.ROOT.debug("invite screenshot failed: %s", e)
            null
        } catch (e: IllegalArgumentException) {
            AppLogger.ROOT.debug("invite screenshot not shareable: %s", e)
            null
        }
    }

    /**
     * Opens the share chooser with the invite: the section's title as subject, the text, the link
     * and the sender's name, and the screenshot when there is one (else the section's image is
     * offered as the preview). The invite is reported as a usage event.
     */
    @JvmStatic
    fun sendInvite(activity: FlipboardActivity, senderName: String?, sectionTitle: String?, inviteText: String?, inviteUrl: String?,
                   screenshotUri: Uri?, sectionId: String?, imageUrl: String?, navFrom: String) {
        val text = listOfNotNull(inviteText, inviteUrl, senderName?.let { "— $it" })
                .filter { it.isNotBlank() }
                .joinToString("\n\n")
        val intent = Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_SUBJECT, sectionTitle)
                .putExtra(Intent.EXTRA_TEXT, text)
        if (screenshotUri != null) {
            intent.type = "image/jpeg"
            intent.putExtra(Intent.EXTRA_STREAM, screenshotUri)
            intent.clipData = ClipData.newRawUri(sectionTitle, screenshotUri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.type = "text/plain"
            if (!imageUrl.isNullOrBlank()) {
                intent.clipData = ClipData.newRawUri(sectionTitle, Uri.parse(imageUrl))
            }
        }
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.type, "invite")
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.url, inviteUrl)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        try {
            activity.startActivity(Intent.createChooser(intent, sectionTitle))
        } catch (e: ActivityNotFoundException) {
            AppLogger.ROOT.debug("no app to send the invite: %s", e)
        }
    }
}
