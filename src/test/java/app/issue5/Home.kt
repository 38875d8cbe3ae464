package app.issue5

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.R
import app.carousel.HomeCarouselAdapter
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import testing.ContentServerRule
import java.time.Duration

/** The main screen as the app opens it, and what the user sees and taps. */
class Home(private val server: ContentServerRule, intent: Intent? = null) {
    val controller: ActivityController<HomeCarouselActivity> = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup()
    val activity: HomeCarouselActivity = controller.get()
    val pager: ViewPager = activity.findViewById(R.id.home_carousel_viewpager)

    init {
        // Cover stories and the user's favourites after them.
        server.idleUntil { titles().size > 1 }
    }

    /** The titles of the carousel's section pages, in order. */
    fun titles(): List<String> {
        val adapter = pager.adapter as HomeCarouselAdapter
        return (0 until adapter.count).mapNotNull { adapter.getSectionAt(it)?.title }
    }

    /** Lets the pager's page scrolls run to their end, as frames would on a device. */
    fun settle() = repeat(200) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        pager.computeScroll()
    }

    /** Taps [text] on the last carousel page, where boards are made. */
    fun tapOnLastPage(text: String) {
        // The carousel may still be taking in the user's sections: the last page is asked for again.
        server.idleUntil {
            pager.currentItem = pager.adapter!!.count - 1
            find(activity.window.decorView, text) != null
        }
        click(activity.window.decorView, text)
    }

    fun sheet(): View = activity.bottomSheetLayout.sheetView

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Waits for a dialog showing [text]. */
    fun dialogWith(text: String): Dialog {
        server.idleUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && find(it.window!!.decorView, text) != null } == true }
        return dialog()
    }

    /** Taps the positive button of the alert showing [text]. */
    fun accept(text: String) = (dialogWith(text) as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /** Signs in on the login screen the last tap opened; its result goes back as on a device. */
    fun logIn(email: String, password: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, started.intent).setup().get()
        val fields = views(login.window.decorView).filterIsInstance<EditText>()
        fields[0].setText(email)
        fields[1].setText(password)
        views(login.window.decorView).filterIsInstance<Button>().single().performClick()
        server.idleUntil { login.isFinishing }
        controller.pause()
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        controller.resume()
        server.idleUntil { FlipboardManager.instance.user.sections.isNotEmpty() }
    }

    companion object {
        /** Signs in through the app's client before the app is opened. */
        fun signIn(server: ContentServerRule, email: String, password: String) {
            FlipboardManager.instance.login(email, password).blockingFirst()
            server.idleUntil { FlipboardManager.instance.user.sections.isNotEmpty() }
        }

        /** The app's section, described by the server. */
        fun section(remoteId: String): Section = FlipboardManager.instance.user.getSection(remoteId, "topic", null, null, null, false)
                .also { FlipboardManager.instance.flapClient.syncSection(it).blockingFirst() }

        /** A list the server keeps for a user. */
        fun stored(server: ContentServerRule, uid: String, list: String): List<String> =
                server.server.state().getAsJsonObject("users").getAsJsonObject(uid).getAsJsonArray(list).map { it.asString }

        /** What the app's start hands the main screen when the device opens [link] with the app. */
        fun startedBy(link: Intent): Intent {
            val start = checkNotNull(RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)) { "the app does not open $link" }
            val launch = Robolectric.buildActivity(LaunchActivity::class.java, link.setClassName(start.activityInfo.packageName, start.activityInfo.name)).setup().get()
            return shadowOf(launch).nextStartedActivity
        }

        fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

        fun find(view: View, text: String): View? = views(view).firstOrNull { it is TextView && it.text.toString() == text }

        /** Taps the text: the view under it that listens for taps gets it. */
        fun click(view: View, text: String) {
            var target: View = checkNotNull(find(view, text)) { "no \"$text\" in ${texts(view)}" }
            while (!target.hasOnClickListeners() && target.parent is View) target = target.parent as View
            target.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        private fun views(view: View): List<View> = if (view.visibility != View.VISIBLE) emptyList()
        else listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
    }
}
