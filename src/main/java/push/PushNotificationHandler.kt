package push

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import app.R
import flipboard.notifications.BaseNotification
import flipboard.service.FlipboardManager
import flipboard.service.SharedPrefs
import flipboard.util.AppLogger
import io.reactivex.Observable

/**
 * Handles the push service's messages: a data message becomes a notification on the device, and
 * a new push token is stored and sent to the content server for the current user.
 */
object PushNotificationHandler {
    const val CHANNEL_ID = "general_flipboard"
    private const val KEY_TOKEN = "push_token"
    private val log = AppLogger.create("push")

    /**
     * Shows the message's data as a notification: its "title" and its "body" (or "message"),
     * opening the app on a tap. A message with neither shows nothing.
     */
    @JvmStatic
    fun handleMessage(context: Context, data: Map<String, String>) {
        val title = data["title"]
        val body = data["body"] ?: data["message"]
        if (title.isNullOrBlank() && body.isNullOrBlank()) {
            log.debug("push message without text: %s", data)
            return
        }
        val id = data["id"]?.hashCode() ?: (title + body).hashCode()
        PushNotification(id, title, body, data["url"]).show(context, CHANNEL_ID)
    }

    /** Keeps the new token and registers it with the server for the current user. */
    @JvmStatic
    fun handleNewToken(token: String) {
        val manager = FlipboardManager.instance ?: return
        SharedPrefs.getAppPrefs().edit { putString(KEY_TOKEN, token) }
        manager.flapClient.post("/users/${manager.user.uid}/push", mapOf("token" to token), Map::class.java)
                .subscribe({ log.debug("push token registered") }, { log.debug("push token not registered: %s", it) })
    }

    private class PushNotification(id: Int, private val title: String?, private val body: String?, private val url: String?) : BaseNotification(id) {
        override fun buildNotification(context: Context, channelId: String): Observable<Notification> = Observable.fromCallable {
            val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName)
            url?.let { open.putExtra(EXTRA_URL, it) }
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
            NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setContentIntent(PendingIntent.getActivity(context, notificationId, open, flags))
                    .setAutoCancel(true)
                    .build()
        }
    }

    /** The link a notification carries, handed to the app when it is opened from it. */
    const val EXTRA_URL = "push_url"
}
