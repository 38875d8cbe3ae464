package flipboard.app

import android.os.Build
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.service.FlapServer
import flipboard.service.FlipboardManager
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Lets the user send feedback from the settings: a text box whose message goes to the content
 * server as a "feedback" usage event, with the device and app version.
 */
object FeedbackHelper {

    /**
     * Feedback is offered in debug (beta) builds that have a server to send it to; elsewhere the
     * settings offer the privacy (consent) row in its place.
     */
    fun isEnabled(): Boolean = FlipboardManager.instance.isDebugBuild() && FlapServer.baseUrl() != null

    fun show(activity: FlipboardActivity) {
        val input = EditText(activity).apply {
            hint = "Tell us what you think"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
        }
        MaterialAlertDialogBuilder(activity)
                .setTitle("Send feedback")
                .setView(input)
                .setPositiveButton("Send") { _, _ ->
                    val text = input.text.toString().trim()
                    if (text.isNotEmpty()) send(activity, text)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    private fun send(activity: FlipboardActivity, text: String) {
        val data = mapOf(
                "text" to text,
                "device" to Build.MANUFACTURER + " " + Build.MODEL,
                "os" to Build.VERSION.RELEASE,
                "app_version" to appVersion(activity)
        )
        FlipboardManager.instance.flapClient.submitUsage("feedback", data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Toast.makeText(activity, "Thanks for your feedback", Toast.LENGTH_SHORT).show()
                }, {
                    Toast.makeText(activity, "Your feedback could not be sent", Toast.LENGTH_SHORT).show()
                })
    }

    private fun appVersion(activity: FlipboardActivity): String = try {
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }
}
