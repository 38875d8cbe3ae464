/*
 * Checks the dialogs the home carousel activity shows on a new start. Each test clears the
 * smart-link and compatibility-warning flags, then builds the activity with an optional intent and
 * idles the main looper so posted dialogs appear. The latest open dialog is checked for its
 * message, an OK button and a dismiss button. The tests cover the invite dialog for an invite
 * link, the one-time smart-link message and its no-network replacement, and the
 * incompatible-device warning that follows closing the invite.
 */
package app.issue10

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.R
import app.issue5.Home.Companion.startedBy
import app.ui.FirstLaunchHelper
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import testing.ContentServerRule

/** The dialogs the main screen shows on a new start: invite, smart link, no network, incompatible device. */
@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest {
    @get:Rule
    val server = ContentServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun forgetEarlierStarts() {
        // Removing these keys lets each start act as though none of these messages or warnings had
        // been shown yet.
        FlipboardManager.instance.sharedPreferences().edit()
                .remove("show_firstlaunch_smartlink_message").remove("warned_compat").remove("warned_last").apply()
    }

    private fun start(intent: Intent = Intent(app, HomeCarouselActivity::class.java)): HomeCarouselActivity {
        val activity = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
        // Dialogs are posted after setup returns, so the looper is idled before any dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** An invite link, opened with the app. */
    private fun inviteLink() = Intent(Intent.ACTION_VIEW, Uri.parse(server.server.url() + "/invites/i1"))

    /**
     * Returns null when no dialog was shown or the latest one is already closed; an older dialog
     * that is still open is not considered.
     */
    private fun shownDialog(): AlertDialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as AlertDialog?

    private fun assertDialog(dialog: AlertDialog?, message: Int) {
        assertEquals(app.getString(message), dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(app.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertEquals(app.getString(R.string.dismissButton), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
    }

    @Test
    fun inviteShowsItsDialogWithMessageAndButtons() {
        val activity = start(startedBy(inviteLink()))

        val dialog = shownDialog()
        assertDialog(dialog, R.string.inviteDialogText)
        assertEquals(app.getString(R.string.inviteDialogTitle), dialog!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The show-invite extra is gone from the intent once the dialog has been shown.
        assertFalse(activity.intent.hasExtra("extra_show_invite_dialog"))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun smartLinkMessageShowsOnceAndOfflineShowsOnlyTheNoNetworkDialog() {
        val prefs = FlipboardManager.instance.sharedPreferences()
        prefs.edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
        start()
        assertDialog(shownDialog(), R.string.smartlinkDialogText)
        // Showing the smart-link message removes its flag, so the second start shows no dialog.
        assertFalse(prefs.contains("show_firstlaunch_smartlink_message"))
        shownDialog()!!.dismiss()
        start()
        assertNull(shownDialog())

        val connectivity = FlipboardManager.instance.appContext.getSystemService(ConnectivityManager::class.java)
        // With no active network, the no-network dialog replaces the smart-link one, and the flag
        // stays set for a later start.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        prefs.edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
        start()
        assertDialog(shownDialog(), R.string.noNetworkText)
        assertTrue(prefs.getBoolean("show_firstlaunch_smartlink_message", false))
    }

    @Test
    fun closingTheInviteRunsTheAccountCheckThatWarnsAnIncompatibleDevice() {
        val sdk = Build.VERSION.SDK_INT
        // The static account-check flag is reset so no value from an earlier test carries over.
        ReflectionHelpers.setStaticField(FirstLaunchHelper::class.java, "accountCheckRunning", false)
        start(startedBy(inviteLink()))
        try {
            // SDK 23 is set only after the start, so the launch runs at the real level and only
            // the check triggered by closing the invite sees the lower one.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 23)
            val invite = shownDialog()!!
            invite.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            // Right after the click, the invite may still be the latest dialog, so the wait is for
            // a different one.
            server.idleUntil { shownDialog().let { it != null && it !== invite } }
            assertDialog(shownDialog(), R.string.incompatibleDeviceText)
            assertTrue(FlipboardManager.instance.sharedPreferences().getLong("warned_compat", 0) > 0)
        } finally {
            // The static SDK level is restored even when an assertion fails, so it cannot leak
            // into later tests.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
