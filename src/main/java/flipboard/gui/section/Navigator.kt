package flipboard.gui.section

import android.app.Dialog
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.R
import app.carousel.showMagazineActions
import app.carousel.showSectionActions
import app.feed.card.SectionActionBar
import app.quaravan.TopicSectionContainer
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionMenu
import flipboard.gui.InviteCardView
import flipboard.model.Invite
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Opens one section, found when open() is called: a full-screen page over the current screen with
 * the section's action bar over its items (TopicSectionContainer). navigate() is the same.
 */
class Navigator internal constructor(private val findSection: () -> Section?, private val title: String? = null, private val invite: Invite? = null) {

    fun open(context: Context, navFrom: String) {
        val activity = SectionNavigator.findActivity(context) ?: return
        val section = findSection() ?: return
        if (activity.isFinishing) return
        showSection(activity, section, navFrom)
    }

    fun navigate(context: Context, navFrom: String) = open(context, navFrom)

    private fun showSection(activity: FlipboardActivity, section: Section, navFrom: String) {
        // The page's own sheet layout: sheets opened from the page (topics, members, flip) show over
        // it while it is open, and back closes such a sheet before the page.
        val sheets = BottomSheetLayout(activity)
        val dialog = object : Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            override fun onBackPressed() = if (sheets.isSheetShowing) sheets.dismissSheet() else super.onBackPressed()
        }
        // The section page: its items as a list of cards or as flip pages, as the section asks,
        // headed by the section's header card or page.
        val content = TopicSectionContainer(activity, HomeCarouselActivity.Model(), section, navFrom,
                showHeaderView = true, subsectionBarEnabled = false, refreshOffset = 0, showFirstPage = false)
        val actionBar = SectionActionBar(activity).apply {
            setNavFrom(navFrom)
            bindSection(section, null, null, false)
            // A caller's title (e.g. the link's) names the page instead of the section's own.
            title?.let { sectionTitleView.findViewById<TextView>(R.id.header_title).text = it }
            backButton.setOnClickListener { dialog.dismiss() }
            personalizeButton.setOnClickListener {
                SectionActions.handleSectionOption(activity, section, UsageEvent.MethodEventData.personalize, navFrom)
            }
            // The section's menu: follow or the section's action, then the author's magazine action.
            overflowButton.setOnClickListener {
                val menu = ActionMenu(activity)
                val menuDialog = AlertDialog.Builder(activity).setView(menu).create()
                menu.showSectionActions(activity, section, UsageEvent.MethodEventData.overflow_menu, navFrom) { menuDialog.dismiss() }
                menu.showMagazineActions(activity, section, UsageEvent.MethodEventData.overflow_menu, navFrom) { menuDialog.dismiss() }
                menuDialog.show()
            }
        }

        val background = TypedValue()
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            if (activity.theme.resolveAttribute(android.R.attr.colorBackground, background, true)) {
                setBackgroundColor(background.data)
            }
        }
        root.addView(actionBar)
        // An invite's card sits above the items until it is accepted or dismissed.
        invite?.let { root.addView(InviteCardView(activity).apply { bind(section, it) { visibility = View.GONE } }) }
        root.addView(content.getContentContainer(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        sheets.addView(root)
        dialog.setContentView(sheets)
        val screenSheets = activity.bottomSheet
        activity.bottomSheet = sheets
        dialog.setOnDismissListener {
            activity.bottomSheet = screenSheets
            content.setShown(false, false)
            content.onDestroy()
        }
        content.onCreate(null)
        dialog.show()
        content.setShown(true, false)
    }
}
