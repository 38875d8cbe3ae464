package flipboard.service

import events.EventEmitter
import flipboard.io.TopicRegistry
import flipboard.model.Ad
import flipboard.model.Magazine
import flipboard.model.UserState
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicInteger

/**
 * What the screens do with the current user: follow and unfollow sections, mute authors and
 * domains, read their state. Changes go to the content server and are announced on [eventBus].
 */
class UserService {

    companion object {
        /** The app's service events (following changes, notifications, boards, magazines). */
        val eventBus = EventEmitter<ServiceEvent>()

        @JvmStatic
        fun events(): Observable<ServiceEvent> = eventBus.events()
    }

    /** A change that shown sections react to (e.g. new muting rules); section is null when it concerns all. */
    class SectionEvent(val section: Section?, val action: String)

    fun getUser(): User = FlipboardManager.instance.user

    // Muting

    fun getUserState(): UserState = getUser().mutingData()

    fun muteAuthors(authors: List<UserState.MutedAuthor>) = updateMuting("muteAuthors", authors)

    fun unmuteAuthors(authors: List<UserState.MutedAuthor>) = updateMuting("unmuteAuthors", authors)

    fun unmuteSourceDomains(domains: List<String>) = updateMuting("unmuteDomains", domains)

    /**
     * A muting change shows in the user's state at once. The calls go out one after another, and
     * only once none is waiting does the server's last answer replace that state (or, with no
     * answer, the state from before the calls comes back), so the user ends with the server's
     * state, and no older answer undoes a change still on its way.
     */
    private val mutingCalls = PublishSubject.create<() -> Observable<UserState>>().apply {
        concatMap { call -> call() }.subscribe()
    }
    private val waitingMutingCalls = AtomicInteger()
    @Volatile
    private var mutingAnswer: UserState? = null

    private fun updateMuting(action: String, values: List<Any>) {
        val user = getUser()
        val before = user.mutingData()
        if (waitingMutingCalls.getAndIncrement() == 0) {
            mutingAnswer = before
        }
        user.setUserState(UserState().apply {
            state.data.mutedSourceDomains = before.state.data.mutedSourceDomains.filter { action != "unmuteDomains" || it !in values }
            state.data.mutedAuthors = when (action) {
                "muteAuthors" -> (before.state.data.mutedAuthors + values.filterIsInstance<UserState.MutedAuthor>()).distinct()
                "unmuteAuthors" -> before.state.data.mutedAuthors.filter { it !in values }
                else -> before.state.data.mutedAuthors
            }
        })
        mutingCalls.onNext {
            FlipboardManager.instance.flapClient.updateMuting(action, values).doOnNext { state ->
                mutingAnswer = state
            }.doOnError { FlipboardManager.log("$action failed: $it") }.onErrorResumeNext(Observable.empty()).doOnComplete {
                val answer = mutingAnswer
                if (waitingMutingCalls.decrementAndGet() == 0) {
                    user.setUserState(answer)
                    FlipboardManager.instance.dynamicRules.rulesChanged()
                }
            }
        }
    }

    // User state

    fun isAnonymous(): Boolean = getUser().isAnonymous()

    fun isBriefingUser(): Boolean = getUser().profile?.briefingUser == true

    val isSignedIn: Boolean
        get() = getUser().isLoggedIn()

    val isLoggedIn: Boolean
        get() = getUser().isLoggedIn()

    val isGuest: Boolean
        get() = getUser().isAnonymous()

    /** The sections on the home carousel. */
    val favorites: Collection<Section>
        get() = TopicRegistry.favorites()

    fun userInfo(): String {
        val user = getUser()
        return "uid: ${user.uid}, anonymous: ${user.isAnonymous()}, sections: ${user.sections.size}, " +
                "magazines: ${user.magazines.size}, favorites: ${favorites.size}"
    }

    // Following

    /**
     * Follows [section]; with followContent it also goes on the home carousel. The ad's follow
     * metric is tracked, and a personalizable section offers its topic sheet.
     */
    fun follow(
            section: Section,
            updateServer: Boolean,
            followContent: Boolean = false,
            from: String,
            actionValue: String? = null,
            ad: Ad? = null,
            referringMagazineId: String? = null,
            onShowPersonalizeSheet: (Section) -> Unit = {}
    ) {
        getUser().followSection(section, updateServer, false, from, actionValue, referringMagazineId, followContent)
        if (actionValue != null) {
            AdFlipTracker.trackMetric(actionValue, ad, true, false)
        }
        if (section.canPersonalize()) {
            onShowPersonalizeSheet(section)
        }
    }

    fun unfollow(section: Section, updateServer: Boolean, from: String, actionValue: String?, ad: Ad?) {
        getUser().unfollowSection(section, updateServer, from, actionValue, ad, null)
        if (actionValue != null) {
            AdFlipTracker.trackMetric(actionValue, ad, true, false)
        }
    }

    /** The user was asked whether to unfollow [section]. */
    fun onUnfollowPrompt(section: Section) {
        FlipboardManager.instance.analytics.logEvent("unfollow_prompt", FlipboardManager.bundleOf("section_id", section.remoteId))
    }

    fun isFollowing(section: Section): Boolean = getUser().isFollowing(section)

    /**
     * Follows [section]; a position of 0 or more puts it at that place among the user's sections
     * (a negative one appends it).
     */
    fun addSection(section: Section, position: Int, updateServer: Boolean, syncAfter: Boolean, from: String, actionValue: Any?, referringSectionId: Any?) {
        val user = getUser()
        user.followSection(section, updateServer, syncAfter, from, actionValue, referringSectionId as? String, false)
        if (position >= 0) {
            user.moveSection(section, position)
        }
    }

    fun findSection(remoteId: String?): Section? = getUser().findSection(remoteId)

    // Accounts and magazines

    fun getAccount(service: String): Account? = getUser().getAccount(service)

    fun getMagazine(magazineTarget: String?): Magazine? = getUser().findMagazine(magazineTarget)
}
