package flipboard.gui.section

import android.app.Dialog
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.R
import app.quaravan.TopicSectionContainer
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/**
 * Opens one section, found when open() is called: a full-screen page over the current screen with
 * the section's title and its items to flip through. navigate() is the same.
 */
class Navigator internal constructor(private val findSection: () -> Section?, private val title: String? = null) {

    fun open(context: Context, navFrom: String) {
        val activity = SectionNavigator.findActivity(context) ?: return
        val section = findSection() ?: return
        if (activity.isFinishing) return
        showSection(activity, section, navFrom)
    }

    fun navigate(context: Context, navFrom: String) = open(context, navFrom)

    private fun showSection(activity: FlipboardActivity, section: Section, navFrom: String) {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val content = FlipSectionView(navFrom, null, null, null, null, false, section, null,
                TopicSectionContainer.StateHolder(),
                { link -> SectionNavigator.fromSectionLink(link).open(activity, "subsection") },
                snackbarCallback = { activity })

        val background = TypedValue()
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            if (activity.theme.resolveAttribute(android.R.attr.colorBackground, background, true)) {
                setBackgroundColor(background.data)
            }
        }
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, activity.resources.displayMetrics).toInt()
        val header = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        header.addView(TextView(activity).apply {
            text = title ?: section.title
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            maxLines = 1
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(ImageView(activity).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            contentDescription = activity.getString(R.string.close)
            setOnClickListener { dialog.dismiss() }
        })
        root.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(content.flipView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        dialog.setContentView(root)
        dialog.setOnDismissListener {
            content.setLoading(false, false)
            content.onDestroy()
        }
        content.onCreate(null)
        dialog.show()
        content.setLoading(true, false)
    }
}
