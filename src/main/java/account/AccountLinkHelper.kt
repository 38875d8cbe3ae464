package account

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import app.R
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Keeps the sign-in saved on this device (the linked account: its email address, never the
 * password) in step with the user's account when their email changes. The saved sign-in lives in
 * the app's own store, standing in for a platform credential service.
 */
class AccountLinkHelper(private val activity: FlipboardActivity) {

    private val store = activity.applicationContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
    private var pendingEmail: String? = null
    private var pendingDone: (() -> Unit)? = null
    private var request: Disposable? = null

    /**
     * Asks whether the sign-in saved for [email] should follow the account to its new address;
     * [callback] gets the answer. Without a sign-in saved for that address it gets false at once.
     */
    fun confirm(email: String, callback: (Boolean) -> Unit) {
        if (!email.equals(store.getString(KEY_EMAIL, null), ignoreCase = true) || activity.isFinishing) {
            callback(false)
            return
        }
        var answered = false
        AlertDialog.Builder(activity)
                .setTitle(R.string.change_email)
                .setMessage(email)
                .setPositiveButton(R.string.yes) { _, _ ->
                    answered = true
                    callback(true)
                }
                .setNegativeButton(R.string.no) { _, _ ->
                    answered = true
                    callback(false)
                }
                .setOnDismissListener { if (!answered) callback(false) }
                .show()
    }

    /**
     * Saves [email] as the device's sign-in once the server accepts it with [password]. The
     * check waits at most [timeoutMillis]; [onDone] runs on the main thread when linking is over
     * either way. If the server refuses the pair, the login screen opens so the user can sign in
     * with the new address; its result comes back through [onActivityResult].
     */
    fun linkEmail(activity: FlipboardActivity, email: String, password: String, timeoutMillis: Int, onDone: () -> Unit) {
        request?.dispose()
        request = FlipboardManager.instance.flapClient
                .post("/login", mapOf("email" to email, "password" to password), Map::class.java)
                .timeout(timeoutMillis.toLong(), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.entries.any { it.key == "success" && it.value == true }) {
                        saveSignIn(email)
                        onDone()
                    } else if (!activity.isFinishing) {
                        pendingEmail = email
                        pendingDone = onDone
                        activity.startActivityForResult(Intent(activity, AccountLoginActivity::class.java)
                                .putExtra(AccountLoginActivity.EXTRA_FROM, "account_link"), REQUEST_SIGN_IN)
                    } else {
                        onDone()
                    }
                }, {
                    onDone()
                })
    }

    /** Finishes a link that waited for the login screen: a successful login saves the sign-in. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_SIGN_IN) return
        val email = pendingEmail
        val done = pendingDone
        pendingEmail = null
        pendingDone = null
        if (resultCode == Activity.RESULT_OK && email != null) {
            saveSignIn(email)
        }
        done?.invoke()
    }

    private fun saveSignIn(email: String) {
        store.edit { putString(KEY_EMAIL, email) }
    }

    companion object {
        const val REQUEST_SIGN_IN = 3417
        private const val STORE_NAME = "account_link"
        private const val KEY_EMAIL = "email"
    }
}
