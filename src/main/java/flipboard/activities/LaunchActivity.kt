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
        startActivity(Intent(this, HomeCarouselActivity::class.java).putExtra(EXTRA_FROM, intent.getStringExtra(EXTRA_FROM)))
        finish()
    }

    companion object {
        const val EXTRA_FROM = "extra_from"

        @JvmStatic
        fun createIntent(context: Context, from: String): Intent =
                Intent(context, LaunchActivity::class.java).putExtra(EXTRA_FROM, from)
    }
}
