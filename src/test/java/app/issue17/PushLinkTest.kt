/*
 * Follows a push message carrying a URL from delivery to the page it opens. A message is handed to
 * the messaging service, and the test waits until a notification is posted. The notification's
 * content intent is replayed into LaunchActivity. Each next activity is built from the intent the
 * previous one started: home, then the page that loads the link in its WebView.
 */
package app.issue17

import android.app.NotificationManager
import android.webkit.WebView
import app.R
import com.google.firebase.messaging.RemoteMessage
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.LaunchActivity
import flipboard.fcm.FlipboardFcmMessagingService
import flipboard.gui.board.HomeCarouselActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.ContentServerRule

@RunWith(RobolectricTestRunner::class)
class PushLinkTest {
    @get:Rule
    val server = ContentServerRule()

    @Test
    fun tappingAPushWithALinkOpensTheLinkOverTheMainScreen() {
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        val link = server.server.url() + "/legal/privacy"
        // The service is created and sent a message holding an id, a title and the link. The
        // message is passed straight to onMessageReceived.
        Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()
                .onMessageReceived(RemoteMessage(mapOf("id" to "n1", "title" to "Ada flipped", "url" to link)))
        server.idleUntil { notifications.allNotifications.isNotEmpty() }

        // The tap starts the app with the notification's intent.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        // The launch activity starts home, and home starts the link's page, in that order. If any
        // step started nothing, building the next activity would fail.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, tap).setup().get()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        val page = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals(link, shadowOf(page.findViewById<WebView>(R.id.browserFragmentWebView)).lastLoadedUrl)
    }
}
