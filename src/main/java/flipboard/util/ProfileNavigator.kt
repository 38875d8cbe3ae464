package flipboard.util

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.json.json
import flipboard.model.FeedItem
import flipboard.service.AppSettings
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Opens the screens that are not sections: web pages (in the app's browser), help, a magazine's
 * contributor list, and single items (a section's videos on its more-videos screen, other videos
 * in the device's player, reader documents in the reader page).
 */
object ProfileNavigator {

    /** Opens the help pages. */
    @JvmStatic
    fun openHelp(context: Context, unused: Any?, navFrom: String) {
        openUrl(context, null, AppSettings.getConfig().accountHelpURLString, navFrom)
    }

    /** Opens the page in the app's browser on a screen of its own, titled with title. */
    @JvmStatic
    fun openWebPage(context: Context, title: String, url: String, navFrom: String) {
        val activity = findActivity(context)
        if (activity == null) {
            openExternally(context, Uri.parse(url), null)
            return
        }
        activity.startActivity(GenericFragmentActivity.createIntent(activity, title, GenericFragmentActivity.TYPE_BROWSER, navFrom)
                .putExtra(GenericFragmentActivity.EXTRA_URL, url))
    }

    @JvmStatic
    fun openUrl(context: Context, unused: Any?, url: String?, navFrom: String) {
        if (url.isNullOrBlank()) return
        openWebPage(context, url, url, navFrom)
    }

    /** Shows the contributors of the magazine section on a screen of their own. */
    @JvmStatic
    fun openContributorList(context: Context, sectionId: String, navFrom: String) {
        val activity = findActivity(context) ?: return
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.type, "contributors")
                .submit()
        activity.startActivity(GenericFragmentActivity.createIntent(activity, "", GenericFragmentActivity.TYPE_CONTRIBUTORS, navFrom)
                .putExtra(GenericFragmentActivity.EXTRA_SECTION_ID, sectionId))
    }

    /**
     * Opens one item: a video of a section opens the more-videos screen of that section from it
     * (whose rows play the videos), any other video plays in the device's player, anything else
     * opens its source page.
     */
    @JvmStatic
    fun openItem(activity: FlipboardActivity, item: FeedItem, navFrom: String, section: Section? = null) {
        val url = item.sourceURL ?: return
        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.item_id, item.id)
                .set(UsageEvent.CommonEventData.url, url)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        if (item.isVideo || item.type == "video") {
            if (section != null) {
                activity.startActivity(GenericFragmentActivity.createIntent(activity, activity.getString(app.R.string.more_videos), GenericFragmentActivity.TYPE_MORE_VIDEOS, navFrom)
                        .putExtra(GenericFragmentActivity.EXTRA_SECTION_ID, section.remoteId)
                        .putExtra(GenericFragmentActivity.EXTRA_ITEM_ID, item.id))
            } else {
                openExternally(activity, Uri.parse(url), "video/*")
            }
        } else if (item.readerDocument != null) {
            // An article the content server offers as a reader document opens in the reader page.
            activity.startActivity(GenericFragmentActivity.createIntent(activity, item.title ?: url, GenericFragmentActivity.TYPE_READER, navFrom)
                    .putExtra(GenericFragmentActivity.EXTRA_READER_DOCUMENT, item.readerDocument.json()))
        } else {
            openWebPage(activity, item.title ?: url, url, navFrom)
        }
    }

    @JvmStatic
    fun openFeedItem(activity: FlipboardActivity, item: FeedItem, navFrom: String) = openItem(activity, item, navFrom)

    private fun openExternally(context: Context, uri: Uri, type: String?) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            if (type != null) setDataAndType(uri, type) else data = uri
            if (context !is android.app.Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }

    private fun findActivity(context: Context): FragmentActivity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is FragmentActivity) return current
            current = current.baseContext
        }
        return null
    }
}
