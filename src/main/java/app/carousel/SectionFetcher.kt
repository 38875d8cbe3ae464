package app.carousel

import android.content.Intent
import android.widget.Toast
import app.rx.ResultWrapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.Navigator
import flipboard.gui.section.SectionNavigator
import flipboard.io.TopicRegistry
import flipboard.model.Invite
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FavoritesFullException
import flipboard.service.FeedLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Loads and opens sections, and runs the actions offered on them: the options of the user's own
 * magazines, contributor invites, board creation, and the usage events of these.
 */
object SectionFetcher {

    /**
     * Opens the feed [feedLink] names ([section] itself when it is that one), logging how the user
     * got there ([type] and [navMethod]). An accepted add_to_home offer first puts the section on
     * home; a full home shows the favourites-full alert instead.
     */
    fun openSection(
            feedLink: FeedLink,
            activity: FlipboardActivity,
            section: Section,
            type: UsageEvent.EventDataType,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String
    ) {
        if (type == UsageEvent.EventDataType.add_to_home && !TopicRegistry.isFavorite(section.remoteId)) {
            TopicRegistry.addSectionToHome(section, navFrom)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ open(feedLink, activity, section, type, navMethod, navFrom) }, { error ->
                        logSectionAction(section, type, navMethod, navFrom, 0)
                        if (error is FavoritesFullException) showFavoritesFullAlert(activity, section.title.orEmpty())
                    })
        } else {
            open(feedLink, activity, section, type, navMethod, navFrom)
        }
    }

    private fun open(
            feedLink: FeedLink,
            activity: FlipboardActivity,
            section: Section,
            type: UsageEvent.EventDataType,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String
    ) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.method, navMethod)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        val target = if (section.matchesId(feedLink.remoteId)) {
            section
        } else {
            FlipboardManager.instance.user.getSection(feedLink.remoteId, feedLink.feedType, feedLink.title, null, null, false)
        }
        SectionNavigator.forSection(target).open(activity, feedLink.navFrom)
    }

    /** The options of a magazine the user made: invite contributors, or take it off home. */
    fun handleMagazineOption(
            activity: FlipboardActivity,
            section: Section,
            magazine: Magazine,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String
    ) {
        showOptions(activity, section, canInvite = true, navMethod = navMethod, navFrom = navFrom)
    }

    /**
     * The options of a magazine section: those of [magazine] when it is one of the user's, else
     * just taking it off home.
     */
    fun showMagazineOptions(
            activity: FlipboardActivity,
            section: Section,
            magazine: Magazine?,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String
    ) {
        if (magazine != null) {
            handleMagazineOption(activity, section, magazine, navMethod, navFrom)
        } else {
            showOptions(activity, section, canInvite = false, navMethod = navMethod, navFrom = navFrom)
        }
    }

    /** A group magazine was just made: its members are invited. */
    fun handleGroupMagazine(magazine: Magazine, activity: FlipboardActivity, unused: Any?, navFrom: String) {
        val section = FlipboardManager.instance.user.getSection(magazine.remoteid, "magazine", magazine.title, magazine.service, null, false)
        inviteContributors(activity, section, null, navFrom)
    }

    /** Loads the section's items: the first page again when [force] or empty, the next with [loadMore]. */
    fun fetch(section: Section, force: Boolean, loadMore: Boolean) {
        if (loadMore || force || section.items.isEmpty()) {
            section.fetch(loadMore)
        }
    }

    /** The board (topic set) the user has for the section with this id, if any. */
    fun fetchTocSection(sectionId: String): Observable<ResultWrapper<TocSection?>> {
        val user = FlipboardManager.instance.user
        val section = user.findSectionById(sectionId) ?: Section(sectionId, "topic", null, null, null, false)
        return FlipboardManager.instance.flap.getBoardsForSection(section)
                .map { ResultWrapper<TocSection?>(it.results?.firstOrNull()) }
    }

    /** Creates an invite to contribute to the section and lets the user share its link. */
    @JvmStatic
    fun inviteContributors(activity: FlipboardActivity, section: Section, unused: Any?, navFrom: String) {
        FlipboardManager.instance.tocService
                .createInvite(activity, section.sectionId, section.title, section.remoteId, true, null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ invite ->
                    val (inviteText, inviteUrl) = invite
                    val share = Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, section.title)
                            .putExtra(Intent.EXTRA_TEXT, "$inviteText $inviteUrl".trim())
                    activity.startActivity(Intent.createChooser(share, null))
                    logSectionAction(section, UsageEvent.EventDataType.connect, null, navFrom, 1)
                }, {
                    Toast.makeText(activity, "The invite could not be created", Toast.LENGTH_LONG).show()
                    logSectionAction(section, UsageEvent.EventDataType.connect, null, navFrom, 0)
                })
    }

    /**
     * Opens the magazine an invite link (the content server's /invites/<token>) is for, with the
     * invite's card above its items.
     */
    fun openInvite(activity: FlipboardActivity, inviteUrl: String) {
        FlipboardManager.instance.flapClient.get(inviteUrl, Map::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ answer ->
                    val invite = Invite().apply { title = answer["title"] as String?; authorDisplayName = answer["authorDisplayName"] as String? }
                    val section = FlipboardManager.instance.user.getSection(answer["section"] as String, "magazine", invite.title, "flipboard", null, false)
                    Navigator({ section }, null, invite).open(activity, "invite")
                }, {
                    Toast.makeText(activity, "The invite could not be opened", Toast.LENGTH_LONG).show()
                })
    }

    /**
     * Starts a custom board on the topic [remoteId]: the topic picker opens on it, and once the
     * board is made it is offered for home when [addToHome].
     */
    fun startCustomBoardCreation(activity: FlipboardActivity, addToHome: Boolean, navFrom: String, remoteId: String) {
        val user = FlipboardManager.instance.user
        val section = user.findSectionById(remoteId) ?: Section(remoteId, "topic", null, null, null, false)
        TopicPickerSheet.show(activity, section, UsageEvent.MethodEventData.home_carousel, navFrom) { boardCreated ->
            if (boardCreated && addToHome) {
                AddToHomeDialog.show(activity, section, navFrom)
            }
        }
    }

    /** Logs an action on a section ([type]) and whether it worked ([success] 1 or 0). */
    fun logSectionAction(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData?, navFrom: String, success: Int) {
        logSectionUsage(section, type, navMethod, navFrom, success)
    }

    /** Logs the creation of a board ([success] 1 or 0), with its title when known. */
    fun logBoardCreated(type: String, success: Int, navFrom: String, title: String? = null) {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.success, success)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (title != null) {
            event.set(UsageEvent.CommonEventData.magazine_name, title)
        }
        event.submit()
    }

    private fun showOptions(
            activity: FlipboardActivity,
            section: Section,
            canInvite: Boolean,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String
    ) {
        val options = mutableListOf<Pair<String, () -> Unit>>()
        if (canInvite) {
            options += "Invite contributors" to { inviteContributors(activity, section, null, navFrom) }
        }
        options += "Remove from home" to {
            TopicRegistry.removeFromHome(section, navFrom)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        logSectionUsage(section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom, 1)
                    }, {
                        logSectionUsage(section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom, 0)
                    })
        }
        MaterialAlertDialogBuilder(activity)
                .setTitle(section.title)
                .setItems(options.map { it.first }.toTypedArray()) { _, which -> options[which].second() }
                .show()
    }
}
