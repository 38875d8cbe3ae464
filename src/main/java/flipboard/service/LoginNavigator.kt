package flipboard.service

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity

/**
 * Sends the user where an action needs an account: to the login screen, or to confirm their
 * email before flipping into a group magazine.
 */
object LoginNavigator {
    fun showLogin(activity: FlipboardActivity, from: String) {
        AccountLoginActivity.startForResult(activity, from) { }
    }

    /**
     * Tells the user that [magazineTitle] takes flips only from a confirmed email and offers to
     * send the confirmation to [email] again.
     */
    fun showEmailConfirmation(activity: FlipboardActivity, magazineId: String?, magazineTitle: String?, email: String?, from: String, navFrom: String) {
        val address = email ?: "your email address"
        MaterialAlertDialogBuilder(activity)
                .setTitle("Confirm your email")
                .setMessage("To flip into ${magazineTitle ?: "this magazine"}, confirm $address with the link we sent you.")
                .setPositiveButton("Resend link") { _, _ ->
                    FlipboardManager.instance.flapClient.resendEmailConfirmation(magazineId, from, navFrom)
                            .subscribe({ }, { FlipboardManager.log("confirmation not sent: $it") })
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }
}
