/*
 * Tests how the app shows hints (edu items) under Robolectric against the content server. Before
 * each test, a home carousel activity is built. Items are then shown through showUserComm as a
 * snackbar, toast, dialog, tooltip and bottom sheet, and the test checks the visible texts, the
 * action callback and the usage events the server received. Each callback call is stored as a
 * value/page pair in a list. Usage events are matched by category, event name and item id, waiting
 * until the server has them.
 */
package app.issue10

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.ui.ActionCallback
import app.ui.fetchEduItem
import app.ui.showUserComm
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonObject
import flipboard.gui.AlertDialogContentView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.EduAction
import flipboard.model.EduActionType
import flipboard.model.EduDisplayType
import flipboard.model.EduItem
import flipboard.model.EduType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.ContentServerRule
import java.time.Duration

/** Hints (edu items) from the server shown as their type and display style say. */
@RunWith(RobolectricTestRunner::class)
class EduHintsTest {
    @get:Rule
    val server = ContentServerRule()

    private lateinit var activity: HomeCarouselActivity
    private lateinit var anchor: View
    /**
     * Holds every onAction call in order; JUnit creates a new instance per test, so the list
     * starts empty in each one.
     */
    private val actions = mutableListOf<Pair<String?, Int?>>()
    private val callback = object : ActionCallback {
        override fun onAction(actionValue: String?, pageNum: Int?) {
            actions += actionValue to pageNum
        }
    }

    @Before
    fun startMainScreen() {
        activity = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        // The content frame serves as the anchor for hints that need one.
        anchor = activity.findViewById(android.R.id.content)
    }

    /**
     * Advances the main looper by one second, running tasks posted for that span, such as delayed
     * shows and dismissals.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** The user_comm event of [action] the server received for the item, once it arrives. */
    private fun reported(action: String, id: String): JsonObject? {
        // The lookup runs again after the wait because idleUntil hands back no match; the last
        // matching event wins, so a repeated show reports its latest event.
        server.idleUntil { find(action, id) != null }
        return find(action, id)
    }

    private fun find(action: String, id: String) = server.server.usageEvents().map { it.asJsonObject }.lastOrNull {
        // All three fields must agree; every usage event is expected to carry a data object, since
        // a missing one would throw on asJsonObject.
        it["category"]?.asString == "user_comm" && it["event"]?.asString == action && it["data"].asJsonObject["item_type"]?.asString == id
    }?.getAsJsonObject("data")

    /**
     * Depth-first search that returns the first view of the type, testing each child before
     * descending into it.
     */
    private fun <T : View> ViewGroup.find(type: Class<T>): T? {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (type.isInstance(child)) return type.cast(child)
            (child as? ViewGroup)?.find(type)?.let { return it }
        }
        return null
    }

    @Test
    fun serverSnackbarHintShowsRunsItsActionAndReportsItsDismissal() {
        // blockingFirst waits for the server's item; the later checks expect it to carry a
        // scroll_back action for page -3.
        val item = fetchEduItem("continue_where_you_left_off_snackbar").blockingFirst()!!
        item.showUserComm(activity, anchor, callback = callback)
        idle()

        // Searching from the root view finds the snackbar's texts wherever it attached itself in
        // the window.
        val bar = anchor.rootView as ViewGroup
        assertEquals(item.title, bar.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
        assertEquals("SNACKBAR", reported("enter", item.id)!!["display_style"].asString)
        bar.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).performClick()
        idle()
        assertEquals(listOf("scroll_back" to -3), actions)
        assertEquals("accept", reported("exit", item.id)!!["target_id"].asString)
    }

    @Test
    fun toastShowsTheTitleAndSnackbarWithoutAnchorIsReportedAsAnError() {
        EduItem("t1", EduType.DIRECT_RESPONSE, EduDisplayType.TOAST, title = "Tip").showUserComm(activity)
        assertEquals("Tip", ShadowToast.getTextOfLatestToast())
        assertEquals("DIRECT_RESPONSE", reported("enter", "t1")!!["type"].asString)

        // Without an anchor, the snackbar item is not shown; it is recorded as an error whose
        // message names its id.
        EduItem("s1", EduType.DIRECT_RESPONSE, EduDisplayType.SNACKBAR, title = "Tip").showUserComm(activity)
        val error = FirebaseCrashlytics.getInstance().recorded.last()
        assertTrue(error.message!!.contains("s1"))
    }

    @Test
    fun dialogShowsItsTextsAndItsAcceptOpensTheLink() {
        val item = EduItem("d1", EduType.DIALOG, title = "New here?", description = "Read the guide",
                acceptButtonTitle = "Open", closeButtonTitle = "Later", acceptButtonAction = EduAction(EduActionType.URL, "http://guide.example/start"))
        item.showUserComm(activity, callback = callback)
        idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Read the guide", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The opened link gains a navFrom=snackbar parameter, while the callback receives the bare
        // URL.
        assertEquals("http://guide.example/start?navFrom=snackbar", opened.dataString)
        assertEquals("http://guide.example/start", actions.single().first)
        assertEquals("accept", reported("exit", "d1")!!["target_id"].asString)
    }

    @Test
    fun tooltipShowsAtItsAnchorAndReportsItsDismissal() {
        EduItem("h1", EduType.TOOLTIP, EduDisplayType.HINT, title = "Tap to follow").showUserComm(activity, anchor)
        idle()

        val popup = shadowOf(activity.application).latestPopupWindow
        assertTrue(popup.isShowing)
        assertEquals("Tap to follow", (popup.contentView as TextView).text.toString())
        assertEquals("HINT", reported("enter", "h1")!!["display_style"].asString)
        popup.contentView.performClick()
        assertFalse(popup.isShowing)
        // Tapping the tooltip closes it without an accept, so its exit event carries no target_id.
        assertNull(reported("exit", "h1")!!["target_id"])
    }

    @Test
    fun bottomSheetShowsAndItsPrimaryButtonRunsTheCustomAction() {
        EduItem("e1", EduType.EDU, EduDisplayType.SLIDE_UP_SHEET, title = "Your home", description = "Sections you follow",
                acceptButtonTitle = "Got it", acceptButtonAction = EduAction(EduActionType.CUSTOM, "home")).showUserComm(activity, callback = callback)
        idle()

        val sheet = ShadowDialog.getLatestDialog()
        // The sheet's content view is found by type among the dialog window's views.
        val content = (sheet.window!!.decorView as ViewGroup).find(AlertDialogContentView::class.java)!!
        assertEquals("Sections you follow", content.descriptionTextView.text.toString())
        content.actionButtonPrimary.performClick()
        idle()
        assertFalse(sheet.isShowing)
        // A CUSTOM action reaches the callback with page -1, unlike the -3 the server's snackbar
        // item passed.
        assertEquals(listOf("home" to -1), actions)
        assertEquals("accept", reported("exit", "e1")!!["target_id"].asString)
    }
}
