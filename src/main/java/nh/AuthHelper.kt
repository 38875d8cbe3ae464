package nh

import flipboard.service.FlipboardManager

/**
 * Whether features that need the user's own account (like Thanks) can be offered: only to a
 * signed-in user.
 */
object AuthHelper {

    @JvmStatic
    fun isEnabled(): Boolean = !FlipboardManager.instance.user.isAnonymous()
}
