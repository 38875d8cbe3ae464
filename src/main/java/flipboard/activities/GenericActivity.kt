package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.content.ChangeEmailPage
import flipboard.gui.actionbar.FLToolbar

/**
 * A screen that shows one page (a form such as the email change) under a toolbar with the page's
 * title; the page is named by the launching intent and gets the screen's activity results.
 */
open class GenericActivity : FlipboardActivity() {

    /** One page this screen can show. */
    interface Page {
        val tag: String
        val title: String
        val contentView: View
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    protected var page: Page? = null
        private set

    override fun getPageName(): String = "generic_" + (page?.tag ?: "unknown")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val shown = createPage(intent.getStringExtra(EXTRA_PAGE))
        if (shown == null) {
            finish()
            return
        }
        page = shown
        showWithToolbar(shown.title, shown.contentView)
    }

    /** The page for a page tag, or null for an unknown one. */
    protected open fun createPage(tag: String?): Page? = when (tag) {
        PAGE_CHANGE_EMAIL -> ChangeEmailPage(this)
        else -> null
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        page?.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val EXTRA_PAGE = "extra_page"
        const val PAGE_CHANGE_EMAIL = "change_email"

        @JvmStatic
        fun createIntent(context: Context, pageTag: String): Intent =
                Intent(context, GenericActivity::class.java).putExtra(EXTRA_PAGE, pageTag)
    }
}

/**
 * Lays the screen out as a toolbar with [title] above [content], and returns the content's
 * container.
 */
internal fun FlipboardActivity.showWithToolbar(title: CharSequence, content: View?): ViewGroup {
    val toolbar = FLToolbar(this).apply {
        this.title = title
        setDividerEnabled(true)
        setNavigationIcon(app.R.drawable.abc_ic_ab_back_material)
        setNavigationOnClickListener { onBackPressed() }
    }
    // A fixed id, so a fragment in it is put back there when the screen is re-created.
    val container = FrameLayout(this).apply { id = app.R.id.content_frame }
    if (content != null) {
        (content.parent as? ViewGroup)?.removeView(content)
        container.addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(toolbar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(container, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }
    setContentView(root)
    setToolbar(toolbar)
    return container
}
