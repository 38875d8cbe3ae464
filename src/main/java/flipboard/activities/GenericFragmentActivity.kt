package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.content.BrowserFragment
import app.content.ContributorsFragment
import app.content.LicensesFragment
import app.content.MoreVideosFragment
import app.content.ReaderFragment
import app.settings.LogFlagsFragment

/**
 * A screen that shows one fragment, picked by a type number, under a toolbar with the given
 * title.
 */
class GenericFragmentActivity : FlipboardActivity() {

    override fun getPageName(): String = "generic_fragment_" + intent.getIntExtra(EXTRA_TYPE, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = if (intent.getIntExtra(EXTRA_TYPE, 0) == TYPE_CONTRIBUTORS) {
            // The contributors list brings its own toolbar.
            FrameLayout(this).apply { id = app.R.id.content_frame }.also { setContentView(it) }
        } else {
            showWithToolbar(intent.getStringExtra(EXTRA_TITLE).orEmpty(), null)
        }
        if (savedInstanceState != null) {
            // The fragment manager brings back the fragment it had.
            return
        }
        val fragment = createFragment(intent)
        if (fragment == null) {
            finish()
            return
        }
        supportFragmentManager.beginTransaction()
                .replace(container.id, fragment, FRAGMENT_TAG)
                .commit()
    }

    private fun createFragment(intent: Intent): Fragment? {
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: "generic"
        return when (intent.getIntExtra(EXTRA_TYPE, 0)) {
            TYPE_LICENSES -> LicensesFragment.newInstance()
            TYPE_BROWSER -> intent.getStringExtra(EXTRA_URL)?.let { BrowserFragment.create(it, navFrom) }
            TYPE_REQUEST_LOGS -> LogFlagsFragment()
            TYPE_CONTRIBUTORS -> intent.getStringExtra(EXTRA_SECTION_ID)?.let { ContributorsFragment.newInstance(it) }
            TYPE_READER -> intent.getStringExtra(EXTRA_READER_DOCUMENT)?.let { ReaderFragment.create(it) }
            TYPE_MORE_VIDEOS -> intent.getStringExtra(EXTRA_SECTION_ID)?.let { MoreVideosFragment.newInstance(it, intent.getStringExtra(EXTRA_ITEM_ID), navFrom) }
            else -> null
        }
    }

    companion object {
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_URL = "extra_url"
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_READER_DOCUMENT = "extra_reader_document"
        const val EXTRA_ITEM_ID = "extra_item_id"

        /** The app's licenses. */
        const val TYPE_LICENSES = 1
        /** A web page (EXTRA_URL). */
        const val TYPE_BROWSER = 2
        /** The debug log switches, for reading the requests the app makes. */
        const val TYPE_REQUEST_LOGS = 3
        /** A magazine's contributors (EXTRA_SECTION_ID). */
        const val TYPE_CONTRIBUTORS = 4
        /** An article's reader document (EXTRA_READER_DOCUMENT, as JSON). */
        const val TYPE_READER = 5
        /** A section's videos from one of them on (EXTRA_SECTION_ID, EXTRA_ITEM_ID). */
        const val TYPE_MORE_VIDEOS = 6

        private const val FRAGMENT_TAG = "generic_fragment"

        @JvmStatic
        fun createIntent(context: Context, title: String, type: Int, navFrom: String): Intent =
                Intent(context, GenericFragmentActivity::class.java)
                        .putExtra(EXTRA_TITLE, title)
                        .putExtra(EXTRA_TYPE, type)
                        .putExtra(EXTRA_NAV_FROM, navFrom)
    }
}
