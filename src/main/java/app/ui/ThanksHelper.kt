/*
 * Decides whether the thanks feature may be shown. The default locale's language must match
 * Locale.US, the showThanks setting must be on, and the device must either be allowed by a setting
 * or have its model listed in the thanks service config. The feature counts as enabled only when
 * AuthHelper also allows it, and hasAllAccount checks the stored thanks account's type.
 */
package app.ui

import android.os.Build
import flipboard.service.Account
import flipboard.service.AppSettings
import flipboard.service.ConfigRegistry
import flipboard.service.FlipboardManager
import java.util.Locale
import nh.AuthHelper

object ThanksHelper {
    @JvmStatic
    val isThanksEnabled: Boolean
        get() {
            return canShowThanks() && AuthHelper.isEnabled()
        }

    private val thanksAccount: Account?
        get() = FlipboardManager.instance.userService().getAccount("thanks")

    @JvmStatic
    fun canShowThanks(): Boolean {
        return if (AppSettings.instance.showThanks && Locale.getDefault().language == Locale.US.language
                && (AppSettings.instance.showThanksForNonSamsungDevices
                        || ConfigRegistry.services()["thanks"]?.whitelistedDeviceNames?.contains(Build.MODEL) == true)) {
            true
        } else {
            false
        }
    }

    fun hasAllAccount(): Boolean {
        val thanksAccount = thanksAccount
        return thanksAccount != null && thanksAccount.type() == "all"
    }
}
