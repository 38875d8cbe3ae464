package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.gui.board.HomeCarouselActivity

/**
 * The app's start: loads the current user's state from the content server and opens the main
 * screen.
 */
class LaunchActivity : FlipboardActivity() {

    override fun getPageName() = "launch"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appManager.user.sync()
        // The start's extras (where it came from, a tapped push's link, the start-up dialogs' flags)
        // go on to the main screen.
        val home = Intent(this, HomeCarouselActivity::class.java).putExtras(intent)
        // An invite link (the content server's /invites/<token>) shows the invite dialog, then the
        // invited magazine.
        if (intent.data?.path.orEmpty().startsWith("/invites/")) {
            home.putExtra(EXTRA_SHOW_INVITE_DIALOG, true).putExtra(EXTRA_INVITE_URL, intent.dataString)
        }
        startActivity(home)
        finish()
    }

    companion object {
        const val EXTRA_FROM = "extra_from"
        const val EXTRA_SHOW_INVITE_DIALOG = "extra_show_invite_dialog"
        const val EXTRA_INVITE_URL = "extra_invite_url"

        @JvmStatic
        fun createIntent(context: Context, from: String): Intent =
                Intent(context, LaunchActivity::class.java).putExtra(EXTRA_FROM, from)
    }
}
