package flipboard.fcm

import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import flipboard.app.CoreInitializer
import push.PushNotificationHandler

class FlipboardFcmMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        //Handle "data" messages from FCM while application is in foreground or background.
        // onMessageReceived is called off the main thread, so the work is posted to the main
        // looper. Initialization runs first because the service can be started by a push without
        // any activity.
        Handler(Looper.getMainLooper()).post {
            CoreInitializer.initialize(this)
            PushNotificationHandler.handleMessage(this, remoteMessage.data)
        }
    }

    /**
     * This is called by the system when the token for this device has been refreshed.
     *
     * @param token The newly issued token.
     */
    override fun onNewToken(token: String) {
        // The new token is passed straight to the push handler.
        PushNotificationHandler.handleNewToken(token)
    }
}
