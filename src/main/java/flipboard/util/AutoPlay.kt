package flipboard.util

import android.content.Context
import android.net.ConnectivityManager
import flipboard.service.FlipboardManager
import flipboard.service.SharedPrefs

/**
 * Whether videos may start on their own: always with the data-usage setting ("mobile_data") on
 * "enabled" (its default), otherwise only while the network is not metered.
 */
object AutoPlay {
    const val PREF_KEY = "mobile_data"
    const val MODE_ENABLED = "enabled"

    @JvmStatic
    fun isAllowed(): Boolean {
        val mode = SharedPrefs.getAppPrefs().getString(PREF_KEY, MODE_ENABLED)
        if (mode == MODE_ENABLED) return true
        val connectivity = FlipboardManager.instance.appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return connectivity != null && !connectivity.isActiveNetworkMetered
    }
}
