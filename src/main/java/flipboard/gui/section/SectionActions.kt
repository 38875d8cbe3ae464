package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import app.R
import app.carousel.SectionSheets
import app.carousel.TopicPickerSheet
import app.ui.ImageSaver
import app.ui.isSaveableImage
import flipboard.activities.FlipboardActivity
import flipboard.gui.MentionSheet
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.LoginNavigator
import flipboard.service.Section
import flipboard.sharepackages.ArticlePackage
import flipboard.sharepackages.SharePackage
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AppLogger
import flipboard.util.SnackbarUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import packages.PackageView
import java.io.File
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * What the user can do with an item or a section from its menus: flip the item into a magazine,
 * share it, save its image, like it, open its author, or change a followed section.
 */
object SectionActions {
    /** Each screen's content view, which the messages of these actions appear over. */
    private val contentViews = WeakHashMap<Activity, WeakReference<View>>()

    /** Remembers the screen's content view for the messages these actions show. */
    @JvmStatic
    fun setUpContentView(activity: FlipboardActivity, contentView: View) {
        contentViews[activity] = WeakReference(contentView)
    }

    /**
     * Offers the chosen actions on an item. With only one of them available it runs at once;
     * otherwise a menu at the view lets the user pick.
     */
    @JvmStatic
    fun openItem(activity: FlipboardActivity, view: View, item: FeedItem, section: Section,
                 showFlip: Boolean, showShare: Boolean, showLike: Boolean) {
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        if (showFlip && item.canShareLink) actions += activity.getString(R.string.flip_action) to { flip(activity, section, item) }
        if (showShare && item.sourceURL != null) actions += activity.getString(R.string.share) to { share(activity, section, item) }
        if (showLike && item.canLike) actions += activity.getString(R.string.like) to { like(activity, view, section, item) }
        when (actions.size) {
            0 -> return
            1 -> actions[0].second()
            else -> showMenu(activity, view, actions)
        }
    }

    /**
     * The item's menu: flip, share (unless the host shows its own share action), save its image
     * (where it may be saved), and more from the item's author.
     */
    @JvmStatic
    fun showOverflowMenu(activity: Activity?, view: View, feedItem: FeedItem, section: Section, isShareSheetAction: Boolean) {
        val flipboardActivity = activity as? FlipboardActivity ?: return
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        if (feedItem.canShareLink) actions += activity.getString(R.string.flip_action) to { flip(flipboardActivity, section, feedItem) }
        if (isShareSheetAction && feedItem.sourceURL != null) actions += activity.getString(R.string.share) to { share(activity, section, feedItem) }
        if (feedItem.isSaveableImage()) actions += activity.getString(R.string.save_image) to { ImageSaver.saveImageWithPermission(flipboardActivity, feedItem, section) }
        val author = feedItem.authorSectionLink
        if (author != null) {
            val name = author.title ?: feedItem.authorDisplayName ?: ""
            actions += String.format(activity.getString(R.string.more_from), name) to {
                SectionNavigator.openAttribution(feedItem, section, flipboardActivity, "overflow_menu", false)
            }
        }
        if (actions.isNotEmpty()) showMenu(activity, view, actions)
    }

    /**
     * The option offered for a followed section: personalize its topics where it can be
     * personalized, otherwise open it.
     */
    @JvmStatic
    fun handleSectionOption(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        if (section.canPersonalize()) {
            SectionSheets.logEditEvent(section, navFrom)
            TopicPickerSheet.show(activity, section, navMethod, navFrom)
        } else {
            SectionNavigator.forSection(section).open(activity, navFrom)
        }
    }

    private fun showMenu(activity: Activity, anchor: View, actions: List<Pair<String, () -> Unit>>) {
        val popup = PopupMenu(activity, anchor)
        actions.forEachIndexed { index, (title, action) ->
            popup.menu.add(0, index, index, title).setOnMenuItemClickListener {
                action()
                true
            }
        }
        popup.show()
    }

    /**
     * Opens the flip sheet, where the user picks the magazine to flip the item into; flipping
     * needs an account, so a signed-out user is sent to log in.
     */
    private fun flip(activity: FlipboardActivity, section: Section, item: FeedItem) {
        if (FlipboardManager.instance.user.needsLogin) {
            LoginNavigator.showLogin(activity, "flip")
            return
        }
        val bottomSheet = activity.bottomSheetLayout
        val sheet = MentionSheet(activity, section, item, "", "item_menu", MentionSheet.DoneCallback { bottomSheet.dismissSheet() }, false)
        bottomSheet.showWithSheetView(sheet.view)
        bottomSheet.addOnSheetDismissedListener { activity.onBottomSheetDismissed() }
        activity.onBottomSheetShown(false, false)
    }

    /**
     * Shares the item's share card: its SharePackage (title and link) and the ArticlePackage card
     * drawn from the item, as an image, through the system share sheet.
     */
    private fun share(activity: Activity, section: Section, item: FeedItem) {
        val sharePackage = SharePackage().apply {
            sourceURL = item.sourceURL
            text = item.title
            sectionUrl = section.remoteId
        }
        val card = LayoutInflater.from(activity).inflate(R.layout.article_package, null) as ArticlePackage
        card.setRenderCallback(object : PackageView.RenderCallback {
            override fun onRendered(view: View) {
                sharePackage.imageUri = cardImage(activity, view)
            }

            override fun onFinished() {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = if (sharePackage.imageUri != null) "image/png" else "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, sharePackage.text)
                    putExtra(Intent.EXTRA_TEXT, sharePackage.sourceURL)
                    sharePackage.imageUri?.let { putExtra(Intent.EXTRA_STREAM, it) }
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)))
            }
        })
        card.bind(section, item, true)
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.item_id, item.idString)
                .set(UsageEvent.CommonEventData.type, "share")
                .submit()
    }

    /** The card drawn at a link preview's size into a PNG in the cache, as a shareable URI. */
    private fun cardImage(activity: Activity, card: View): Uri? = try {
        val width = 1200
        val height = (width / PackageView.DEFAULT_ASPECT_RATIO).toInt()
        card.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        card.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        card.draw(Canvas(bitmap))
        val file = File(activity.cacheDir, "share_card.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), file)
    } catch (e: Exception) {
        AppLogger.ROOT.debug("share card not drawn: %s", e)
        null
    }

    /** Likes the item on the content server; a failure is reported over the screen's content. */
    private fun like(activity: FlipboardActivity, view: View, section: Section, item: FeedItem) {
        val user = FlipboardManager.instance.user
        val body = mapOf("itemId" to item.idString, "sectionId" to section.sectionId())
        FlipboardManager.instance.flapClient.post("/users/${user.uid}/likes", body, Map::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ }, {
                    val anchor = contentViews[activity]?.get() ?: view
                    SnackbarUtil.showMessageRes(anchor, activity, R.string.tap_option_generic_failure_message, -1)
                })
    }
}
