/*
 * Lets the user change the profile image shown in an ImageView. A click opens a dialog with three
 * choices: take a photo, pick one from the gallery, or (when an avatar exists) remove it. A chosen
 * image is loaded at 256 by 256, turned upright from its EXIF orientation when a file path is
 * known, compressed to JPEG and uploaded. The URL in the server's result then becomes avatarUrl
 * and is drawn circle-cropped. onChooseComplete runs after a successful upload, after a removal
 * and whenever the dialog is dismissed.
 */
package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.ui.setTitleFromResource
import flipboard.activities.FlipboardActivity
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import app.rx.EmptySubscriber
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import app.R
import util.ColorCompat
import util.DisplayUtil
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * onChooseComplete defaults to a no-op, so callers that only need the image view can omit it.
 */
class AvatarChooser(private val activity: FlipboardActivity, private val imageView: ImageView, private val onChooseComplete: () -> Unit = {}) {

    // Starts as the avatar URL of the "flipboard" account and afterwards holds whatever
    // setAvatarUrl last stored, which is an empty string after a removal.
    var avatarUrl: String? = null
        private set

    init {
        val account = FlipboardManager.instance.user.findAccount("flipboard")
        // If no account is found, null is stored and the default drawable is shown.
        setAvatarUrl(account?.avatarUrl)
        imageView.setOnClickListener { showChooser() }
    }

    private fun processSelectedImage(uri: Uri?, attachmentsPath: String?) {
        val uriString = uri?.toString()
        // A null or blank URI ends here silently; the loading indicator is only shown later, in
        // uploadAvatar, so nothing needs dismissing.
        if (!uriString.isNullOrBlank()) {
            ColorCompat.toObservable(
                    ImageLoader.with(activity)
                            .load(uri.toString())
                            .resize(256, 256))
                    .doOnNext {
                        // uploadAvatar posts the indicator to the main thread itself, so it does
                        // not rely on the thread this value arrives on.
                        uploadAvatar(attachmentsPath, it)
                    }
                    .doOnError {
                        onLoadError(it)
                    }
                    .subscribe(EmptySubscriber())
        }
    }

    private fun uploadAvatar(attachmentsPath: String?, bitmap: Bitmap) {
        FlipboardManager.instance.postOnMainThread {
            activity.loadingIndicator.show()
        }

        var newBitmap = bitmap
        // Only camera captures pass a path; gallery picks arrive with null, so their EXIF
        // orientation is not applied.
        if (attachmentsPath != null) {
            val exif = ExifInterface(attachmentsPath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            // Flips, undefined and normal orientations leave the bitmap as is;
            // ORIENTATION_ROTATE_90, for example, turns it 90 degrees clockwise.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_180 -> newBitmap = rotateBitmap(newBitmap, 180f)
                ExifInterface.ORIENTATION_ROTATE_90 -> newBitmap = rotateBitmap(newBitmap, 90f)
                ExifInterface.ORIENTATION_ROTATE_270 -> newBitmap = rotateBitmap(newBitmap, 270f)
            }
        }

        val bos = ByteArrayOutputStream()
        // Quality 85 on the 0 to 100 JPEG scale; the bytes are then sent with the type image/jpeg.
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos)
        val byteArray: ByteArray = bos.toByteArray()
        val network = FlipboardManager.instance.flapClient.network

        // The request runs on the IO scheduler and its result or error is delivered on the main
        // thread, so both handlers below can touch views directly.
        ColorCompat.observeOnMain(
            ColorCompat.subscribeOnIo(
                network.uploadAvatarImage(
                    byteArray.toRequestBody(
                        "image/jpeg".toMediaTypeOrNull()
                    )
                )
            )
        )
            .doOnNext {
                onUploadSuccess(it)
            }
            .doOnError {
                onUploadError(it)
            }
            .subscribe(EmptySubscriber())
    }

    private fun onUploadSuccess(result: FlapObjectResult<String>) {
        // The returned URL is stored and loaded as is; a blank one would show the default
        // drawable.
        setAvatarUrl(result.result)
        activity.dismissLoadingIndicator()
        onChooseComplete.invoke()
    }

    // Hides the indicator and, like a load failure, shows a message.
    private fun onUploadError(it: Throwable) {
        activity.dismissLoadingIndicator()
        activity.toaster.showError(activity.getString(R.string.error_try_again))
    }

    private fun onLoadError(it: Throwable) {
        // Unlike the upload path, this is not reached through observeOnMain, so the UI work is
        // handed to runOnMainThread.
        FlipboardManager.instance.runOnMainThread {
            activity.dismissLoadingIndicator()
            activity.toaster.showError(activity.getString(R.string.error_try_again))
        }
    }

    private fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // The whole source is rotated with filtering on, so for 90 and 270 degrees the result's
        // width and height are swapped.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height,
            matrix, true)
    }

    private fun setAvatarUrl(avatarUrl: String?) {
        this.avatarUrl = avatarUrl
        // Null, blank and the empty string set by removal all show the default drawable without a
        // network load.
        if (avatarUrl.isNullOrBlank()) {
            imageView.setImageResource(R.drawable.profile_default_avatar)
        } else {
            ImageLoader.with(activity).circleCrop().placeholder(R.drawable.profile_default_avatar).load(avatarUrl).into(imageView)
        }
    }

    private fun showChooser() {
        val list: MutableList<ChoiceItem> = ArrayList()

        list.add(ChoiceItem(R.string.change_avatar_camera, R.drawable.ic_camera) {
                // The timestamp gives each capture its own file; if the file cannot be created,
                // the camera choice does nothing.
                val newFile: File? = DisplayUtil.createFile(activity, "avatar_images", System.currentTimeMillis().toString() + ".jpg")
                if (newFile != null) {
                    val imageUri: Uri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), newFile)
                    val photoCaptureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                    // Every app that can handle the capture intent is granted read and write
                    // access, since the camera writes the photo into this URI.
                    val resInfoList = activity.packageManager.queryIntentActivities(photoCaptureIntent, PackageManager.MATCH_DEFAULT_ONLY)
                    for (resolveInfo in resInfoList) {
                        val packageName = resolveInfo.activityInfo.packageName
                        activity.grantUriPermission(packageName, imageUri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    val path = newFile.absolutePath
                    // The callback revokes those grants whatever the result, then processes the
                    // photo only on RESULT_OK, passing the file path so its EXIF orientation can
                    // be read.
                    activity.launchForResult(photoCaptureIntent, 123) { _, resultCode, _ ->
                        activity.revokeUriPermission(imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        if (resultCode == Activity.RESULT_OK) {
                            processSelectedImage(imageUri, path)
                        }
                    }
                }
            })



        list.add(ChoiceItem(R.string.change_avatar_gallery, R.drawable.ic_gallery) {
                val photoPickerIntent = Intent()
                photoPickerIntent.flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                photoPickerIntent.type = "image/*"
                photoPickerIntent.action = Intent.ACTION_GET_CONTENT
                // A cancelled pick, or a result with no data URI, reaches processSelectedImage as
                // null, which does nothing.
                activity.launchForResult(photoPickerIntent, 124) { _, resultCode, data ->
                    if (resultCode == Activity.RESULT_OK) {
                        val selectedImageUri = data?.data
                        processSelectedImage(selectedImageUri, null)
                    }
                }
            })

        // Offered only while there is an avatar to remove.
        if (!avatarUrl.isNullOrBlank())
        // Removal only clears the URL locally through setAvatarUrl; no request is sent from here.
        list.add(ChoiceItem(R.string.change_avatar_remove, R.drawable.ic_trash) {
            setAvatarUrl("")
            onChooseComplete.invoke()
        })

        val choiceAdapter = ChoiceAdapter(list)
        MaterialAlertDialogBuilder(activity).setTitleFromResource(R.string.action_edit_profile_photo)
                .setAdapter(choiceAdapter) { _, position ->
                    val choiceItem = choiceAdapter.getItem(position)
                    // Picking an item also dismisses the dialog, so the dismiss listener below
                    // fires after the chosen action.
                    choiceItem.action.invoke()
                }
                .setOnDismissListener {
                    onChooseComplete.invoke()
                }.show()
    }
}
