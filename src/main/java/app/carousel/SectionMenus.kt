/*
 * Adds menu options for a section or a magazine. Each item first runs the caller's onSelect
 * callback and then its own action.
 */
package app.carousel

import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionMenu
import flipboard.gui.section.SectionActions
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.R.string as StringRes
import util.format

fun ActionMenu.showSectionActions(activity: FlipboardActivity,
                                  section: Section,
                                  navMethod: UsageEvent.MethodEventData,
                                  navFrom: String, onSelect: () -> Unit) {
    // A followed section gets one item, titled from the section name, that opens the section
    // options; any other section gets a follow item.
    if (section.isFollowing()) {
        val title = format(activity.getString(StringRes.section_action_format), section.title)
        addItem(title) {
            onSelect()
            SectionActions.handleSectionOption(activity, section, navMethod, navFrom)
        }
    } else {
        addItemRes(StringRes.follow) {
            onSelect()
            // The home dialog is offered only when the picker reports that following succeeded.
            TopicPickerSheet.show(activity, section, navMethod, navFrom) { successfullyFollowed ->
                if (successfullyFollowed) {
                    AddToHomeDialog.show(activity, section, navFrom)
                }
            }
        }
    }
}

fun ActionMenu.showMagazineActions(activity: FlipboardActivity,
                                   section: Section,
                                   navMethod: UsageEvent.MethodEventData,
                                   navFrom: String, onSelect: () -> Unit) {
    val magazine: Magazine? = run {
        val service = FlipboardManager.getInstance()
        service.getUser().findMagazine(section.getSectionMeta().magazineTarget)
    }
    // Only the magazine's author gets an item. If the section's target is not among the user's
    // magazines, or the uid differs, the menu is left unchanged.
    if (magazine != null &&
            FlipboardManager.getInstance().getUser().uid == magazine.author.userid) {
        val title = format(activity.getString(StringRes.section_action_format), section.title)
        addItem(title) {
            onSelect()
            SectionFetcher.handleMagazineOption(activity, section, magazine, navMethod, navFrom)
        }
    }
}
