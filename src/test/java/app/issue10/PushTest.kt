/*
 * Tests push handling under Robolectric with the content server. Remote messages are fed straight
 * to a built messaging service, and notifications are read from the shadow notification manager.
 * Tokens the app sent are read from the server's stored user record. A message's id decides which
 * notification it replaces, and a message without title or text shows none. A broadcast to the
 * briefing token receiver must leave the same token in the user's preferences and on the server.
 */
package app.issue10

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import flipboard.briefing.BriefingRefreshTokenReceiver
import flipboard.fcm.FlipboardFcmMessagingService
import flipboard.service.FlipboardManager
import flipboard.service.SharedPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.ContentServerRule

/** Push messages and tokens through the messaging service, and the briefing token refresh. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule
    val server = ContentServerRule()

    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the currently posted notifications rather than an early
     * snapshot.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The signed-in user's entry under users in the server state, looked up by uid.
     */
    private fun serverUser() = server.server.state().getAsJsonObject("users").getAsJsonObject(FlipboardManager.instance.user.uid)

    @Test
    fun pushMessageShowsItsNotificationAndNewTokenReachesTheServer() {
        val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()

        service.onMessageReceived(RemoteMessage(mapOf("id" to "n1", "title" to "Ada flipped", "body" to "A new story")))
        server.idleUntil { notifications.isNotEmpty() }
        val shown = notifications.single()
        assertEquals("Ada flipped", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("A new story", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        service.onNewToken("token-1")
        // The token reaches the server asynchronously, so the test waits until the user record has
        // the field.
        server.idleUntil { serverUser().has("pushToken") }
        assertEquals("token-1", serverUser().get("pushToken").asString)
    }

    @Test
    fun messageWithTheSameIdUpdatesItsNotificationAndOneWithoutTextShowsNothing() {
        val service = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("id" to "n1", "title" to "First")))
        server.idleUntil { notifications.isNotEmpty() }
        // Same id n1, so this updates the existing notification; its text comes from the message
        // key rather than body.
        service.onMessageReceived(RemoteMessage(mapOf("id" to "n1", "message" to "Second")))
        server.idleUntil { notifications.single().extras.getCharSequence(Notification.EXTRA_TEXT) != null }
        assertEquals("Second", notifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Only a url, with no title, body or message, so no notification is expected and the count
        // stays at one.
        service.onMessageReceived(RemoteMessage(mapOf("id" to "n2", "url" to "http://example.com")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, notifications.size)
    }

    @Test
    fun tokenRefreshBroadcastRefreshesTheUsersBriefingToken() {
        app.sendBroadcast(Intent(app, BriefingRefreshTokenReceiver::class.java))
        server.idleUntil { SharedPrefs.getUserPrefs().getString("briefing_token", null) != null }

        val stored = SharedPrefs.getUserPrefs().getString("briefing_token", null)
        assertTrue(serverUser().has("briefingToken"))
        assertEquals(serverUser().get("briefingToken").asString, stored)
    }
}
