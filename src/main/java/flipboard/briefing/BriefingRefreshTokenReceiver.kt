package flipboard.briefing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.service.FlipboardManager

/**
 * A receiver to fetch new briefing refresh token from the service.
 */
class BriefingRefreshTokenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Refreshes the token for the shared manager's current user.
        FlipboardManager.instance.let {
            it.refreshBriefingToken(it.user, null)
        }
    }
}
