package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import app.content.ListItem
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The email and password login screen: signs in (or first signs up, POST /signup) through the
 * app's core, which makes the signed-in user the current one, and hands a [LoginResult] back to
 * whoever started it.
 */
class AccountLoginActivity : FlipboardActivity() {

    /** How a login ended: successful only when the user signed in. */
    class LoginResult(val isSuccessful: Boolean) {
        fun isSuccess(): Boolean = isSuccessful
        fun succeeded(): Boolean = isSuccessful
    }

    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var submitButton: Button
    private lateinit var errorView: TextView
    private lateinit var progress: ProgressBar
    private var request: Disposable? = null
    private val createAccount by lazy { intent.getBooleanExtra(EXTRA_CREATE_ACCOUNT, false) }

    override fun getPageName() = "account_login"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (24 * resources.displayMetrics.density).toInt()
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        intent.getStringExtra(EXTRA_REASON)?.let { reason ->
            form.addView(TextView(this).apply {
                text = reason
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setPadding(0, 0, 0, padding / 2)
            })
        }
        emailInput = EditText(this).apply {
            hint = "Email"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        passwordInput = EditText(this).apply {
            hint = "Password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        errorView = TextView(this).apply {
            setTextColor(0xFFD32F2F.toInt())
            visibility = View.GONE
        }
        submitButton = Button(this).apply {
            text = if (createAccount) "Sign up" else "Log in"
            setOnClickListener { submit() }
        }
        progress = ProgressBar(this).apply { visibility = View.GONE }
        val wide = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        form.addView(emailInput, wide)
        form.addView(passwordInput, LinearLayout.LayoutParams(wide))
        form.addView(errorView, LinearLayout.LayoutParams(wide))
        form.addView(submitButton, LinearLayout.LayoutParams(wide))
        form.addView(progress)
        showWithToolbar(if (createAccount) "Create account" else "Log in", form)
        setResult(Activity.RESULT_CANCELED)
    }

    private fun submit() {
        val email = emailInput.text.toString().trim()
        val password = passwordInput.text.toString()
        when {
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> showError("Enter a valid email address")
            password.isEmpty() -> showError("Enter your password")
            else -> {
                setBusy(true)
                val manager = FlipboardManager.instance
                // A sign-up creates the account on the server first, then signs in with it.
                val signUp = if (createAccount) {
                    manager.flapClient.post("/signup", mapOf("email" to email, "password" to password), FlapClient.LoginResponse::class.java)
                            .map { response ->
                                if (!response.success) throw IllegalStateException(response.errormessage ?: "Sign-up failed")
                            }
                } else {
                    Observable.just(Unit)
                }
                request = signUp.flatMap { manager.login(email, password) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            setResult(Activity.RESULT_OK)
                            finish()
                        }, { error ->
                            setBusy(false)
                            showError(error.message ?: "Login failed")
                        })
            }
        }
    }

    private fun setBusy(busy: Boolean) {
        submitButton.isEnabled = !busy
        progress.visibility = if (busy) View.VISIBLE else View.GONE
        if (busy) errorView.visibility = View.GONE
    }

    private fun showError(message: String) {
        errorView.text = message
        errorView.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        request?.dispose()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_FROM = "extra_from"
        const val EXTRA_REASON = "extra_reason"
        const val EXTRA_CREATE_ACCOUNT = "extra_create_account"
        const val EXTRA_FROM_ONBOARDING = "extra_from_onboarding"

        /**
         * Opens the login screen; [onResult] gets the outcome once it closes. [item] names what the
         * login is for, and is shown above the form.
         */
        fun startForResult(
                activity: FlipboardActivity,
                from: String,
                item: ListItem? = null,
                fromOnboarding: Boolean = false,
                requestCode: Int = 0,
                onResult: (LoginResult) -> Unit
        ) {
            launch(activity, from, item?.title, false, fromOnboarding, requestCode, onResult)
        }

        /**
         * Opens the login screen, or its sign-up form when [createAccount] is set; [onResult] gets
         * the outcome once it closes.
         */
        fun startLogin(
                activity: FlipboardActivity,
                from: String,
                item: ListItem?,
                createAccount: Boolean,
                fromOnboarding: Boolean,
                openedForSignIn: Boolean,
                openedFromPrompt: Boolean,
                openedForFollow: Boolean,
                requestCode: Int,
                onResult: (LoginResult) -> Unit
        ) {
            launch(activity, from, item?.title, createAccount, fromOnboarding, requestCode, onResult)
        }

        private fun launch(
                activity: FlipboardActivity,
                from: String,
                reason: String?,
                createAccount: Boolean,
                fromOnboarding: Boolean,
                requestCode: Int,
                onResult: (LoginResult) -> Unit
        ) {
            val intent = Intent(activity, AccountLoginActivity::class.java)
                    .putExtra(EXTRA_FROM, from)
                    .putExtra(EXTRA_REASON, reason)
                    .putExtra(EXTRA_CREATE_ACCOUNT, createAccount)
                    .putExtra(EXTRA_FROM_ONBOARDING, fromOnboarding)
            val key = "account_login_" + requestCode + "_" + System.nanoTime()
            var launcher: androidx.activity.result.ActivityResultLauncher<Intent>? = null
            launcher = activity.activityResultRegistry.register(key, ActivityResultContracts.StartActivityForResult()) { result ->
                launcher?.unregister()
                onResult(LoginResult(result.resultCode == Activity.RESULT_OK))
            }
            launcher.launch(intent)
        }
    }
}
