/*
 * Checks the app's two crash-reporting paths under Robolectric. A home screen restored with a
 * saved section id that matches no home section must record a non-fatal error, whose message and
 * extraInfo key name the missing section. The crash listener must attach a text file holding the
 * app version and the current user's uid.
 */
package app.issue10

import android.os.Bundle
import android.os.SystemClock
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.crashes.CrashesListener
import com.microsoft.appcenter.crashes.model.ErrorReport
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import testing.ContentServerRule

/** Non-fatal errors with their data, and the attachment crash reports carry. */
@RunWith(RobolectricTestRunner::class)
class CrashReportTest {
    @get:Rule
    val server = ContentServerRule()

    @Test
    fun nonFatalErrorIsLoggedWithItsData() {
        val crashlytics = FirebaseCrashlytics.getInstance()
        val saved = Bundle().apply {
            putString("saved_section_id", "topic/no-longer-on-home")
            // The id names a section the server's home does not list, which is what the error is
            // expected for; the timestamp is the current uptime.
            putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())
        }
        Robolectric.buildActivity(HomeCarouselActivity::class.java).setup(saved)

        // The error is recorded after setup returns, so the test waits until a matching entry
        // appears before checking the last one.
        server.idleUntil { crashlytics.recorded.any { it.message == "Section not found in Home Carousel" } }
        assertEquals("Section not found in Home Carousel", crashlytics.recorded.last().message)
        assertTrue(crashlytics.customKeys["extraInfo"]!!.startsWith("Looking for section: topic/no-longer-on-home"))
    }

    @Test
    fun crashReportCarriesTheAdditionalInfoAttachment() {
        // The listener is fetched by reflection through a non-public getter of the crash-reporting
        // singleton, so renaming that getter breaks this test at run time rather than at compile
        // time.
        val listener = ReflectionHelpers.callInstanceMethod<CrashesListener>(Crashes.getInstance(), "getInstanceListener")

        val attachment = listener.getErrorAttachments(ErrorReport())!!.single()
        assertEquals("additional_info.txt", attachment.fileName)
        val text = String(attachment.data)
        assertTrue(text.startsWith("Additional Info: \n\nappVersion: "))
        assertTrue(text.contains("\nuserInfo: uid: " + FlipboardManager.instance.user.uid))
    }
}
