package flipboard.util

import androidx.core.content.edit
import flipboard.service.FlipboardManager
import flipboard.service.SharedPrefs

/**
 * Sign-in state of the current user: whether an account is needed before an action, and which
 * sign-in steps are done.
 */
object SignInUtil {

    /** How the user signs in; the name is what usage events report. */
    enum class SignInMethod { email, google, facebook }

    /** A credential offered for sign-in: one at all, and whether it was saved on the device. */
    class SignInCredential(private val available: Boolean, private val saved: Boolean) {
        fun isAvailable(): Boolean = available
        fun isSavedCredential(): Boolean = saved
    }

    /** The user has no account yet (signed out, uid "0"). */
    @JvmStatic
    fun isAnonymousUser(): Boolean = FlipboardManager.instance.user.isAnonymous

    /** Following and similar actions need an account first. */
    @JvmStatic
    fun requiresLogin(): Boolean = isAnonymousUser()

    /** Joining a magazine as a contributor needs an account first. */
    @JvmStatic
    fun needsJoinFlow(): Boolean = isAnonymousUser()

    /** Records that the given step (e.g. "firstlaunch") is done. */
    @JvmStatic
    fun markComplete(step: String) {
        SharedPrefs.getAppPrefs().edit { putBoolean("sign_in_complete_$step", true) }
    }
}
