package helpers

import android.app.Activity
import app.R
import flipboard.service.AppSettings
import flipboard.util.ProfileNavigator

/**
 * Opens the legal pages the server's config names, in the app's browser.
 */
object LegalLinks {

    /** Opens the terms of use; nothing happens when the config names none. */
    @JvmStatic
    fun openTerms(activity: Activity) {
        val url = AppSettings.config().termsOfUseURLString
        if (url.isNullOrBlank()) return
        ProfileNavigator.openWebPage(activity, activity.getString(R.string.settings_terms), url, "settings")
    }
}
