package app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.fragment.app.DialogFragment
import util.ColorCompat
import com.google.android.material.snackbar.Snackbar
import dialog.DialogCallback
import dialog.MessageDialog
import dialog.ProgressDialog
import dialog.SavingDialog
import display.DisplayStyleHelper
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionFormatter
import flipboard.model.FeedItem
import flipboard.notifications.BaseNotification
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AppLogger
import flipboard.util.ImageLoader
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import okhttp3.ResponseBody
import okio.sink
import app.rx.EmptySubscriber
import app.R.color as ColorRes
import app.R.drawable as DrawableRes
import app.R.string as StringRes

object ImageSaver {
    val log = AppLogger.createChild(AppLogger.ROOT, "imageSave")

    /**
     * Asks for permission to write to external storage and saves the image of [feedItem] once it is
     * granted. If it is denied, a snackbar points the user to the app settings.
     */
    @JvmStatic
    fun saveImageWithPermission(act: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        act.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .doOnNext { accepted -> onPermissionResult(act, feedItem, section, accepted) }
                .subscribe(EmptySubscriber())
    }

    /**
     * If we have permission, proceed. If not, show the denied snackbar explaining.
     */
    private fun onPermissionResult(act: FlipboardActivity, feedItem: FeedItem, section: Section?, accepted: Boolean) {
        if (accepted) {
            saveImage(act, feedItem, section)
        } else {
            val snackbar = Snackbar.make(act.contentView, StringRes.save_image_permission_denied, Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction(StringRes.open_settings) { openAppSettings(act, it) }
            // This 8000 ms duration overrides LENGTH_INDEFINITE.
            snackbar.duration = 8000
            snackbar.show()
        }
    }

    private fun openAppSettings(act: FlipboardActivity, v: View) {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // A "package" URI built from this app's package name opens its own details page in
        // Settings.
        val uri = Uri.fromParts("package", act.packageName, null)
        intent.data = uri
        act.startActivity(intent)
    }

    private fun showSavingDialog(act: FlipboardActivity) {
        // Fragment transactions after the activity state is saved throw, so the dialog is skipped
        // in that case.
        if (act.isStateSafe) {
            val progressDialog = ProgressDialog()
            progressDialog.setMessage(StringRes.saving_image)
            progressDialog.setIndeterminate(true)
            progressDialog.setCancelable(false)
            progressDialog.show(act.supportFragmentManager, "saving_image")
        }
    }

    /**
     * Save the image for the given [FeedItem] so long as it's a saveable image. We show a saving dialog, fire off a
     * notification on save, and present errors if we're able to.
     */
    @SuppressLint("MissingPermission")
    fun saveImage(act: FlipboardActivity, feedItem: FeedItem, section: Section?) {
        // A non-saveable item is logged as non-fatal. No event, dialog or download follows.
        if (!feedItem.isSaveableImage()) {
            CrashLogger.logNonFatal(IllegalStateException("Trying to save invalid image"))
            return
        }

        // The event is submitted before the download starts, so it counts attempts, including each
        // retry.
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.save_image,
                UsageEvent.EventCategory.general)
        section?.let {
            usageEvent.set(UsageEvent.CommonEventData.section_id, it.getSectionId())
        }
        usageEvent.set(UsageEvent.CommonEventData.item_id, feedItem.getIdString())
                .set(UsageEvent.CommonEventData.item_type, feedItem.getType())
                .set(UsageEvent.CommonEventData.url, feedItem.getSourceURL())
                .set(UsageEvent.CommonEventData.display_style, DisplayStyleHelper.displayStyleOf(feedItem))
                .submit()

        val largestImageUrl = feedItem.getLargestUrl()!!
        // The dialog is tagged "saving_image". The success and failure paths look it up by that
        // tag to dismiss it.
        showSavingDialog(act)

        // Download the image, write it to the gallery, then notify the user.
        ImageLoader.with(act).load(largestImageUrl).asResponseBody()
                .map { body -> saveImageToGallery(feedItem, act, body) }
                .subscribeOn(Schedulers.io())
                .doOnNext { uri -> notifySaved(act, uri) }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { uri -> showSaveSuccess(act, uri) }
                .doOnError { err -> showSaveFailure(act, feedItem, section, err) }
                .subscribe(EmptySubscriber())

    }

    /**
     * Dismisses the saving dialog and tells the user that the image was saved.
     */
    private fun showSaveSuccess(act: FlipboardActivity, uri: Uri?) {
        // Remove the saving dialog and notify the user.
        if (act.isStateSafe) {
            (act.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?)
                    ?.dismiss()
        }
        // The toast is shown even when the state check blocked dismissing the dialog.
        act.toaster.show(act.getString(StringRes.image_saved))
    }

    /**
     * Dismisses the saving dialog and shows a save failure dialog that offers to try again.
     */
    private fun showSaveFailure(act: FlipboardActivity, feedItem: FeedItem, section: Section?, throwable: Throwable) {
        if (act.isStateSafe) {
            val dialog = act.supportFragmentManager.findFragmentByTag("saving_image") as SavingDialog?
            dialog?.dismiss()

            val messageDialog = MessageDialog()
            messageDialog.title = StringRes.save_image_failed
            messageDialog.setCancelable(false)
            messageDialog.setPositiveButton(StringRes.retry)
            messageDialog.setNegativeButton(StringRes.cancel)
            messageDialog.setCallback(object : DialogCallback() {
                override fun onPositive(dialog: DialogFragment) {
                    // A retry reruns the whole flow, including a new usage event and a new saving
                    // dialog.
                    saveImage(act, feedItem, section)
                }
            })
            messageDialog.show(act.supportFragmentManager, "save_failed")
        }
    }

    private fun saveImageToGallery(feedItem: FeedItem, act: FlipboardActivity, responseBody: ResponseBody): Uri? {
        // Build the image name, and build the meta-data we'll associate with the image for gallery
        var imageName = SectionFormatter.formatTitle(feedItem, act.getString(StringRes.default_image_title))
        // The millisecond suffix keeps names distinct when the same item is saved more than once,
        // as in "Title-<millis>".
        imageName += "-" + System.currentTimeMillis()
        var inserted: Uri? = null
        try {
            val meta = ContentValues()
            meta.put(MediaStore.Images.ImageColumns.TITLE, imageName)
            meta.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageName)
            meta.put(MediaStore.Images.ImageColumns.MIME_TYPE, responseBody.contentType().toString())

            // For Q+ devices, we want to hide the file with IS_PENDING while we write to the file.
            val sdk = android.os.Build.VERSION.SDK_INT
            if (sdk >= android.os.Build.VERSION_CODES.Q) {
                // On Q and later the entry stays hidden from other apps until IS_PENDING is reset
                // to 0 after the write.
                meta.put(MediaStore.Images.ImageColumns.IS_PENDING, 1)
            }

            // Insert the entry in the MediaStore.
            val context = FlipboardManager.instance.appContext
            val contentResolver = context.contentResolver
            val imageCollectionUri = if (sdk >= Build.VERSION_CODES.Q) {
                // VOLUME_EXTERNAL_PRIMARY only exists from Q. Older releases use the legacy
                // external collection.
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }

            // Retrieve the URI to the inserted media.
            val uri = contentResolver.insert(imageCollectionUri, meta) ?: return null
            inserted = uri

            // Open an output stream with the resolver, and write away.
            contentResolver.openOutputStream(uri).use { os ->
                if (os == null) {
                    throw IOException("Failed to open output stream to save image")
                }
                // Copies the whole body into the stream. `use` closes the stream even when the
                // copy throws.
                responseBody.source().readAll(os.sink())
            }

            // The file is written, so it no longer needs to be hidden.
            if (sdk >= Build.VERSION_CODES.Q) {
                // The metadata is cleared first so the update changes only IS_PENDING and does not
                // write the title or MIME type again.
                meta.clear()
                meta.put(MediaStore.Images.ImageColumns.IS_PENDING, 0)
                contentResolver.update(uri, meta, null, null)
            }

            val imageLog = log
            if (imageLog.isLoggable) {
                val tag = if (imageLog == AppLogger.MAIN) AppLogger.ROOT.tag else AppLogger.ROOT.tag + ": " + imageLog.name
                Log.i(tag, "Image saved to " + uri)
            }

            return uri
        } catch (e: IOException) {
            if (AppLogger.MAIN.isLoggable) {
                Log.w(AppLogger.ROOT.tag, "image save failed", e)
            }
            // The entry of a failed write is deleted, so no hidden, broken image is left behind.
            inserted?.let { FlipboardManager.instance.appContext.contentResolver.delete(it, null, null) }
            // Rethrown unchecked so the failure reaches doOnError and the retry dialog.
            throw RuntimeException(e)
        } finally {
            // The body is closed on success and on failure. A failure to close is only logged and
            // never replaces the result or the error.
            try {
                responseBody.close()
            } catch (ignored: Exception) {
                if (AppLogger.MAIN.isLoggable) {
                    Log.w(AppLogger.ROOT.tag, "couldn't close response body", ignored)
                }
            }
        }
    }

    private fun notifySaved(act: FlipboardActivity, uri: Uri?) {
        if (uri != null) {
            // The builder uses the same "general_flipboard" channel string whatever channelId it
            // is given.
            SaveImageNotification(5, uri).show(act, "general_flipboard")
        }
    }

    class SaveImageNotification(notificationId: Int, private val imageUri: Uri) : BaseNotification(notificationId) {
        override fun buildNotification(context: Context, channelId: String): Observable<Notification> {
            // Open the saved file in an image viewing app.
            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.setDataAndType(imageUri, "image/*")
            // Lets the viewing app read the content URI, which it could not open otherwise.
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val viewPending = PendingIntent.getActivity(context, 0, viewIntent, 0)

            // Open a share intent
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
            val sharePending = PendingIntent.getActivity(context, 0, shareIntent, 0)

            // Load the saved image for the notification's picture.
            val ctx = FlipboardManager.instance.appContext
            val contentResolver = ctx.contentResolver
            // ImageDecoder only exists from API 28. Earlier releases decode through MediaStore.
            val saved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(contentResolver, imageUri)
                ImageDecoder.decodeBitmap(source)
            } else {
                MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
            }

            // Build the notification with a square crop of the image as its big picture.
            val notificationBuilder = NotificationCompat.Builder(context,
                    "general_flipboard")
                    .setContentIntent(viewPending)
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(StringRes.image_saved))
                    .addAction(DrawableRes.ic_share, context.getString(StringRes.share),
                            sharePending)
                    .setSmallIcon(DrawableRes.ic_notification)
                    .setColor(ColorCompat.getColor(context, ColorRes.notification_color))
            val style = NotificationCompat.BigPictureStyle()
                    .bigPicture(cropToSquare(saved))
                    .bigLargeIcon(saved)
            notificationBuilder.setStyle(style)

            return Observable.just(notificationBuilder.build())
        }
    }

    private fun cropToSquare(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height

        var x = 0
        var y = 0
        val shortestSide: Int
        if (width > height) {
            shortestSide = height
            // Centres the crop. For 1200x800, the side is 800 and x is 200. An odd difference
            // rounds down, so 801x800 gives x = 0.
            x = (width - height) / 2
            y = 0
        } else {
            shortestSide = width
            x = 0
            y = (height - width) / 2
        }

        // Scale the square down so that its side is at most 512 pixels.
        var scale: Matrix? = null
        // For example, a side of 800 gives a ratio of 0.64, so the result is 512x512. Sides of 512
        // or less are cut without scaling.
        if (shortestSide > 512) {
            val ratio = 512f / shortestSide
            scale = Matrix()
            scale.setScale(ratio, ratio)
        }

        // With a null matrix the square is cut at full size. The filter flag smooths the scaled
        // result.
        return Bitmap.createBitmap(bitmap, x, y, shortestSide, shortestSide, scale, true)
    }

}
