/*
 * Subscribes an activity to the user service's event bus, keeping only notification item and count
 * events, tied to the activity through bindTo and delivered on the main thread. Item events are
 * shown through NotificationPresenter and count events go to the caller's callback.
 */
package flipboard.gui

import app.ui.bindTo
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.NotificationPresenter
import flipboard.service.FlipboardManager
import flipboard.service.NotificationCountEvent
import flipboard.service.NotificationItemEvent
import flipboard.service.ServiceEvent
import flipboard.service.UserService
import util.ColorCompat

object NotificationsBinder {

    private fun isNotificationEvent(serviceEvent: ServiceEvent): Boolean {
        return serviceEvent is NotificationItemEvent || serviceEvent is NotificationCountEvent
    }

    private fun dispatchEvent(flipboardActivity: FlipboardActivity, onNotificationsCountChanged: (Int) -> Unit, serviceEvent: ServiceEvent) {

        if (serviceEvent is NotificationItemEvent) {
            NotificationPresenter.showNotificationEvent(flipboardActivity, serviceEvent.section, serviceEvent.item, serviceEvent.origin)
        } else if (serviceEvent is NotificationCountEvent) {
            // Update notifications count
            onNotificationsCountChanged.invoke(FlipboardManager.instance.user.notificationCount)
        }
    }

    fun bindNotificationCount(flipboardActivity: FlipboardActivity, onNotificationsCountChanged: (Int)-> Unit) {
        // The filter runs before the switch to the main thread, so only matching events are handed
        // over; each call makes a separate subscription.
        ColorCompat.observeOnMain(
            UserService.eventBus.events().filter { isNotificationEvent(it) }
                .bindTo(flipboardActivity)
            )
            .doOnNext {
                dispatchEvent(flipboardActivity, onNotificationsCountChanged, it)
            }
            .subscribe()
    }
}
