package flipboard.gui.section

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ProfileNavigator

/**
 * Opens sections: from a link or a section it makes a Navigator, whose open() shows the section;
 * it also opens what an item's attribution or author link points to.
 */
object SectionNavigator {

    @JvmStatic
    fun forLink(link: FeedSectionLink): Navigator = Navigator({ FlipboardManager.instance.user.getSectionFromLink(link) })

    @JvmStatic
    fun forSectionLink(link: FeedSectionLink): Navigator = forLink(link)

    @JvmStatic
    fun fromSectionLink(link: FeedSectionLink): Navigator = forLink(link)

    @JvmStatic
    fun fromSectionLink(link: ValidSectionLink): Navigator = Navigator({ FlipboardManager.instance.user.getSectionByLink(link) })

    /** A navigator that opens nothing when there is no link. */
    @JvmStatic
    fun from(link: ValidSectionLink?): Navigator = Navigator({ link?.let { FlipboardManager.instance.user.getSectionByLink(it) } })

    @JvmStatic
    fun from(link: FeedSectionLink?): Navigator = Navigator({ link?.let { FlipboardManager.instance.user.getSectionFromLink(it) } })

    @JvmStatic
    fun forSection(section: Section): Navigator = Navigator({ section })

    /**
     * Opens the item's author (or its source section). An item whose attribution is the section
     * already shown, or a caller that prefers the source, gets the item's own page instead.
     */
    @JvmStatic
    fun openAttribution(item: FeedItem, section: Section, activity: FlipboardActivity, navFrom: String, preferSource: Boolean) {
        val link = item.authorSectionLink ?: item.section
        val target = if (preferSource || link == null) null else FlipboardManager.instance.user.getSectionFromLink(link)
        if (target != null && !target.isSameSection(section)) {
            forSection(target).open(activity, navFrom)
        } else {
            ProfileNavigator.openItem(activity, item, navFrom)
        }
    }

    /**
     * Opens the section an item links to (its author, else its topic) under the given title; an
     * item with neither, or linking to the section already shown, opens its own page.
     */
    @JvmStatic
    fun openItemLink(activity: FlipboardActivity, view: View, section: Section, item: FeedItem, navFrom: String, title: String?) {
        val link = item.authorSectionLink ?: item.topicSectionLink
        val target = link?.let { FlipboardManager.instance.user.getSectionFromLink(it) }
        if (target != null && !target.isSameSection(section)) {
            Navigator({ target }, title).open(view.context, navFrom)
        } else {
            ProfileNavigator.openItem(activity, item, navFrom)
        }
    }

    /** The FlipboardActivity behind a context, if there is one. */
    internal fun findActivity(context: Context): FlipboardActivity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is FlipboardActivity) return current
            current = current.baseContext
        }
        return null
    }
}
