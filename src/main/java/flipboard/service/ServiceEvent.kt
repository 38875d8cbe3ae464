package flipboard.service

import flipboard.model.FeedItem

/**
 * An event of the app's services, posted on UserService.eventBus.
 */
open class ServiceEvent

/** The user followed or unfollowed a section; favoritesFull: a follow the server refused, home being full. */
class FollowingChanged @JvmOverloads constructor(private val section: Section, val following: Boolean, val favoritesFull: Boolean = false) : ServiceEvent() {
    fun getSection(): Section = section
}

/** A magazine to flip into was named (e.g. just created). */
class MagazineIdEvent(private val magazineId: String) : ServiceEvent() {
    fun getMagazineId(): String = magazineId
}

/** The user's notification count changed; the count is on the user. */
class NotificationCountEvent : ServiceEvent()

/** A notification arrived about an item of a section; origin says where from (e.g. "push"). */
class NotificationItemEvent(val section: Section?, val item: FeedItem?, val origin: String) : ServiceEvent()

/** A board was created or changed: the user's sections are to be loaded again. */
class BoardRefreshEvent(val user: User, val boardId: String?) : ServiceEvent()
