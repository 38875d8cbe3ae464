package flipboard.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import flipboard.util.AppLogger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * A notification the app posts under a fixed id (a newer one with the same id replaces it).
 * Subclasses build it, possibly loading pictures; show() builds it off the main thread and posts
 * it on the given channel, creating the channel first if needed.
 */
abstract class BaseNotification(val notificationId: Int) {

    abstract fun buildNotification(context: Context, channelId: String): Observable<Notification>

    fun show(context: Context, channelId: String) {
        val appContext = context.applicationContext
        ensureChannel(appContext, channelId)
        buildNotification(appContext, channelId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ notification ->
                    try {
                        NotificationManagerCompat.from(appContext).notify(notificationId, notification)
                    } catch (e: SecurityException) {
                        // Notifications are not allowed (the permission was refused).
                        log.debug("notification %d not shown: %s", notificationId, e)
                    }
                }, { error ->
                    log.debug("notification %d not built: %s", notificationId, error)
                })
    }

    private fun ensureChannel(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        if (manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(NotificationChannel(channelId, channelName(channelId), NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    /** A readable name from the id: "general_flipboard" becomes "General flipboard". */
    private fun channelName(channelId: String): String =
            channelId.replace('_', ' ').replaceFirstChar { it.uppercase() }

    companion object {
        private val log = AppLogger.create("notifications")
    }
}
