package flipboard.io

import flipboard.service.AppSettings
import flipboard.service.FavoritesFullException
import flipboard.service.FeedLink
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.UserService
import events.EventEmitter
import io.reactivex.Observable
import io.reactivex.Single

/**
 * The user's home carousel: which sections are favourites (and in which order), which dynamic
 * feeds are hidden. Every change goes to the content server; the answer is the new state, kept
 * here and announced on [eventBus] and [updateBus].
 */
object TopicRegistry {

    sealed class Event {
        class Changed(val favoritesAndOptOuts: IoResult) : Event()
    }

    sealed class UpdateEvent {
        object SectionsChanged : UpdateEvent()
    }

    val eventBus = EventEmitter<Event>()
    val updateBus = EventEmitter<UpdateEvent>()

    @Volatile
    private var current: IoResult? = null
    /** Every section instance seen here by remote id, so a section keeps its loaded items. */
    private val known = mutableMapOf<String, Section>()

    private val client: FlapClient
        get() = FlipboardManager.instance.flapClient

    // Lookups

    fun feedLink(section: Section, navFrom: String): FeedLink = FeedLink(section.remoteId, section.feedType, section.title, navFrom)

    /** The remote ids of the home pages as last loaded (for diagnostics). */
    fun currentPages(): Any = current?.favorites?.map { it.remoteId } ?: emptyList<String>()

    fun isFavorite(remoteId: String?): Boolean = remoteId != null && current?.favorites?.any { it.matchesId(remoteId) } == true

    /** The favourites that count toward AppConfig.maxFavoritesCount (dynamic feeds don't). */
    fun getFavoritesCount(): Int = current?.favorites?.count { !it.meta().dynamicFeed } ?: 0

    fun favorites(): List<Section> = current?.favorites ?: emptyList()

    fun findKnownSection(remoteId: String?): Section? = if (remoteId == null) null else synchronized(known) {
        known.values.firstOrNull { it.matchesId(remoteId) }
    }

    // Loading

    fun loadFavoritesAndOptOuts(): Observable<IoResult> = client.favorites().map { apply(it, false) }

    fun loadHomeSections(): Observable<IoResult> = loadFavoritesAndOptOuts()

    /** Loads the home state again; a change is announced. */
    fun updateTopics() {
        val before = current
        loadFavoritesAndOptOuts().subscribe({ result ->
            if (before == null || ids(before) != ids(result)) announce(result)
        }, { FlipboardManager.instance.analytics.logEvent("home_update_failed", null) })
    }

    // Home list edits

    fun moveFavorite(from: Int, to: Int): Observable<IoResult> = client.moveFavorite(from, to).map { apply(it, true) }

    fun removeFromHome(section: Section, navFrom: String): Observable<IoResult> =
            client.removeFavorites(listOf(section.remoteId)).map { apply(it, true) }

    /** Puts the section on the home carousel (following it); fails with FavoritesFullException when full. */
    fun addSectionToHome(section: Section, navFrom: String): Observable<IoResult> {
        if (!section.meta().dynamicFeed && !isFavorite(section.remoteId) && getFavoritesCount() >= AppSettings.getConfig().maxFavoritesCount) {
            return Observable.error(FavoritesFullException())
        }
        return client.addFavorite(section)
                .onErrorResumeNext { error: Throwable ->
                    Observable.error(if (error is FlapClient.FlapException && error.code == 409) FavoritesFullException() else error)
                }
                .map { response ->
                    FlipboardManager.instance.user.applyServerSections(response)
                    apply(response, true)
                }
    }

    fun hideForever(section: Section): Observable<IoResult> = client.hideFavorite(section.remoteId).map { apply(it, true) }

    fun unhide(section: Section): Observable<IoResult> = client.unhideFavorite(section.remoteId).map { apply(it, true) }

    fun removeFromFavorites(sections: List<Section>, navFrom: String): Observable<IoResult> =
            client.removeFavorites(sections.map { it.remoteId }).map { apply(it, true) }

    /** Follows the topic and puts it on the home carousel. */
    fun followTopic(section: Section): Single<IoResult> =
            client.follow(section, true).map { response ->
                FlipboardManager.instance.user.applyServerSections(response)
                UserService.eventBus.post(FollowingChanged(section, true))
                apply(response, true)
            }.singleOrError()

    // State

    /** The server answered a follow or unfollow with the new home state. */
    fun onFavoritesChanged(response: FlapClient.SectionsResponse) {
        if (response.favorites != null) apply(response, true)
    }

    /** Another user signed in: nothing of the home state is known. */
    fun reset() {
        current = null
        synchronized(known) { known.clear() }
    }

    private fun apply(response: FlapClient.SectionsResponse, announce: Boolean): IoResult {
        val favorites = (response.favorites ?: emptyList()).map { keep(it) }
        val optOuts = (response.optOuts ?: emptyList()).map { keep(it) }
        favorites.forEach { it.setHidden(false) }
        optOuts.forEach { it.setHidden(true) }
        val result = IoResult(favorites, optOuts)
        current = result
        if (announce) announce(result)
        return result
    }

    private fun announce(result: IoResult) {
        eventBus.post(Event.Changed(result))
        updateBus.post(UpdateEvent.SectionsChanged)
    }

    /** The known instance of the section (the user's, or one seen before), updated from the server's copy. */
    private fun keep(fresh: Section): Section {
        val followed = FlipboardManager.instance.user.findSection(fresh.remoteId)
        synchronized(known) {
            val instance = followed ?: known[fresh.remoteId]
            val kept = if (instance != null) instance.also { it.updateFrom(fresh) } else fresh
            known[fresh.remoteId] = kept
            return kept
        }
    }

    private fun ids(result: IoResult) = result.favorites.map { it.remoteId } to result.optOuts.map { it.remoteId }
}
