/*
 * Lets the user change their account email from a page hosted by a GenericActivity. The current
 * email is read once from the "flipboard" account. Text watchers validate each field and store the
 * result as the error on its TextInputLayout, and those errors decide whether the submit button is
 * enabled. Submitting from the button or the keyboard sends the new email and password through the
 * user service off the main thread. On success the services are refreshed, account linking is
 * offered when the feature flag allows it, and the activity finishes. On failure the button's
 * progress is stopped so the user can retry.
 */
package app.content

import account.AccountLinkHelper
import app.features.FeatureFlags
import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import app.R
import com.google.android.material.textfield.TextInputLayout
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericActivity
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import app.rx.EmptySubscriber
import util.getColor
import util.hideKeyboard
import app.util.observeOnMain
import util.subscribeOnIo

/**
 * Form for changing the user's email address.
 */
class ChangeEmailPage(
        private val activity: FlipboardActivity
) : GenericActivity.Page {

    override val tag = "change_email"
    override val title: String = activity.getString(R.string.change_email)
    @SuppressLint("InflateParams")
    override val contentView: View = LayoutInflater.from(activity).inflate(R.layout.change_email, null)

    private val currentEmailView: TextView = contentView.findViewById(R.id.change_email_current)
    private val newEmailLayout: TextInputLayout = contentView.findViewById(R.id.change_email_new_input_layout)
    private val newEmailInput: TextView = contentView.findViewById(R.id.change_email_new)
    private val passwordLayout: TextInputLayout = contentView.findViewById(R.id.change_email_password_input_layout)
    private val passwordInput: TextView = contentView.findViewById(R.id.change_email_password)
    private val submitButton: IconButton = contentView.findViewById(R.id.change_email_button)

    /**
     * The four colours are resolved once here and reused by every call to setSubmitEnabled.
     */
    private val disabledBackgroundColor = getColor(activity, R.color.grey_50)
    private val enabledBackgroundColor = getColor(activity, R.color.brand_red)
    private val enabledTextColor = getColor(activity, R.color.white)
    private val disabledTextColor = getColor(activity, R.color.grey_200)

    /**
     * The helper exists only if the flag was on when the page was built. A null helper skips the
     * linking prompt after success and makes onActivityResult do nothing.
     */
    private val accountLinkHelper = if (FeatureFlags.accountLink.isEnabled(activity)) {
        AccountLinkHelper(activity)
    } else null

    /**
     * Captured once at construction. Validation compares against it, and the linking prompt uses
     * it as the old address. If there is no such account it is null, and the view's text is set to
     * null.
     */
    private val currentEmail: String? = FlipboardManager.instance.accounts.getAccount("flipboard")?.email

    init {
        currentEmailView.text = currentEmail

        val reasonRequired = activity.getString(R.string.create_account_reason_required)
        val reasonInvalid = activity.getString(R.string.create_account_reason_invalid_email)

        newEmailInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                newEmailLayout.error = when {
                    s.toString().isBlank() -> reasonRequired
                    !Patterns.EMAIL_ADDRESS.matcher(s.toString()).matches() -> reasonInvalid
                    s.toString() == currentEmail -> reasonInvalid
                    else -> null
                }
            }
        })

        passwordInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                passwordLayout.error = if (s.toString().isBlank()) reasonRequired else null
            }
        })

        // This shared watcher reads the layout errors that the per-field watchers set. It is added
        // to each field after that field's validator, so for the same edit the error it reads is
        // already up to date.
        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                setSubmitEnabled(!newEmailInput.getText().isBlank() &&
                        !passwordInput.getText().isBlank() &&
                        newEmailLayout.error == null &&
                        passwordLayout.error == null)
            }
        }

        newEmailInput.addTextChangedListener(textWatcher)
        passwordInput.addTextChangedListener(textWatcher)

        val actionListener = TextView.OnEditorActionListener(this::onEditorAction)
        newEmailInput.setOnEditorActionListener(actionListener)
        passwordInput.setOnEditorActionListener(actionListener)
        submitButton.setOnClickListener(this::onSubmitClick)

        // Both fields start empty and the watchers fire only on edits, so the button is disabled
        // explicitly at start.
        setSubmitEnabled(false)
    }

    /**
     * Returning true consumes the key action only when it led to a submit. Otherwise false is
     * returned and the default editor handling goes ahead. The clickable test repeats the
     * watcher's enable rule.
     */
    private fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val clickable = !newEmailInput.getText().isBlank() &&
                !passwordInput.getText().isBlank() &&
                newEmailLayout.error == null &&
                passwordLayout.error == null
        // The event is null for plain IME actions, so a hardware Enter is detected through the
        // nullable keyCode.
        val editorAction = actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER
        if (clickable && editorAction) {
            submit()
        }
        return clickable && editorAction
    }

    private fun onSubmitClick(view: View) {
        submit()
    }

    private fun submit() {
        // Both the button click and the editor action arrive here, so this early return guards
        // both entry points.
        if (!submitButton.isClickable) {
            return
        }
        hideKeyboard(activity, contentView)
        submitButton.showProgress(activity.getString(R.string.updating_email))
        // The password is kept so the success handler can pass it on to account linking.
        val password = passwordInput.getText().toString()
        // The request runs on the IO scheduler, and its callbacks come back on the main thread
        // because they touch views and the activity.
        FlipboardManager.instance.flapClient.userService.updateUserEmail(newEmailInput.getText().toString(), password)
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { onUpdateSuccess(password, it) }
                .doOnError { onUpdateError(it) }
                .subscribe(EmptySubscriber())
    }

    private fun onUpdateSuccess(password: String, userInfo: UserInfo) {
        if (userInfo.success) {
            FlipboardManager.instance.accounts.updateServices(userInfo.myServices)
            // The email is read again after updateServices, so that it reflects the updated
            // account rather than the captured currentEmail.
            val email = FlipboardManager.instance.accounts.getAccount("flipboard")?.email
            // Linking is offered only with the helper present and both the old and new emails
            // non-blank. Each success branch ends by finishing the activity, either directly or
            // once linking completes.
            if (accountLinkHelper != null && !currentEmail.isNullOrBlank() && !email.isNullOrBlank()) {
                accountLinkHelper.confirm(currentEmail) { didConfirm ->
                    if (didConfirm) {
                        accountLinkHelper.linkEmail(activity, email, password, 3000) { activity.finish() }
                    } else {
                        activity.finish()
                    }
                }
            } else {
                activity.finish()
            }
        } else {
            val errorMessage = userInfo.errormessage
            // Choosing the message: when logged out, a generic unknown error is shown. When the
            // server text is blank, the update error string is used. Otherwise the server's own
            // text is shown.
            val error: String = if (!FlipboardManager.instance.networkStatus.isLoggedIn) {
                activity.getString(R.string.error_unknown)
            } else if (errorMessage.isNullOrBlank()) {
                activity.getString(R.string.error_update)
            } else {
                errorMessage
            }
            activity.toolbarController().showError(error)
            // Stopping the progress hands control back to the user so they can correct the input
            // and resubmit.
            submitButton.stop()
        }
    }

    private fun onUpdateError(throwable: Throwable) {
        // A thrown error only stops the progress; no message is shown here.
        submitButton.stop()
    }

    /**
     * Enabled state and colours are set together, so the button's look always matches whether it
     * can be pressed.
     */
    private fun setSubmitEnabled(enabled: Boolean) {
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(enabledTextColor)
            submitButton.backgroundTintColor = enabledBackgroundColor
        } else {
            submitButton.setTextColor(disabledTextColor)
            submitButton.backgroundTintColor = disabledBackgroundColor
        }
    }

    /**
     * Results are forwarded so the linking flow can receive the result of an activity it started.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        accountLinkHelper?.onActivityResult(requestCode, resultCode, data)
    }

}
