/*
 * Binds a GenericItem into one of three generic post layouts, which create picks from the view
 * type. The full-page type turns on overlay styling and the small type turns on the small paywall
 * variant. bind hands the video, body and footer controls to helper objects, then fills the image
 * or image group, the paywall indicator, the title with an optional colored label, the
 * description, the publisher avatar and the publisher line. Both click handlers read the lateinit
 * genericItem, so bind must run before taps reach them.
 */
package app.feed.card

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.ui.ActionHandler
import app.ui.PackageTitleProvider
import app.util.compatColor
import app.util.getAttrColor
import app.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FixedAspectRatioFrameLayout
import flipboard.gui.bindColor
import flipboard.gui.component.PaywallIndicatorView
import flipboard.model.AudioItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class GenericItemViewHolder private constructor(
    section: Section,
    view: View,
    private val overlay: Boolean,
    private val useSmallVariant: Boolean,
    private val actionHandler: ActionHandler
) : BaseViewHolder(view) {

    /**
     * Nullable lookups like this one cover views missing from some layouts; every use goes through
     * ?. or a null check.
     */
    private val aspectRatioFrame: FixedAspectRatioFrameLayout? = view.findViewById(R.id.package_item_generic_image_frame)
    private val accentColor: Int by bindColor(R.color.black)
    private val divider: View? = view.findViewById(R.id.package_item_generic_divider)
    /**
     * Publisher-line color under overlay; without overlay the theme's gray_dark attribute is used
     * instead.
     */
    private val highlightColor = view.context.compatColor(R.color.highlight)
    private val videoActions = VideoItemActions(itemView, actionHandler, true, overlay)
    private val mediaGroup = view.findViewById<FLMediaViewGroup?>(R.id.package_item_generic_image_group)
    private val bodyActions = BodyActions(section, view, actionHandler, overlay)
    private val mediaView: FLMediaView? = view.findViewById(R.id.package_item_generic_image)
    private val footerActions = FooterActions(view, actionHandler)
    private val paywallIndicator: PaywallIndicatorView = view.findViewById(R.id.package_item_generic_paywall_indicator)
    private val titleView: TextView = view.findViewById(R.id.package_item_generic_title)

    private val descriptionView: TextView? = view.findViewById(R.id.package_item_generic_description)

    private val publisherAvatar: FLMediaView = view.findViewById(R.id.package_item_generic_publisher_avatar)

    private val publisherName: TextView = view.findViewById(R.id.package_item_generic_publisher_name)

    /**
     * Set by bind; read by both click handlers.
     */
    private lateinit var genericItem: GenericItem

    init {
        itemView.setOnClickListener { onItemClicked(it) }
        publisherAvatar.setOnClickListener { onAuthorClicked(it) }
    }

    private fun onItemClicked(view: View) {
        actionHandler.openItem(genericItem.item, view, "layout")
    }

    private fun onAuthorClicked(view: View) {
        genericItem.authorSectionLink?.let { actionHandler.openSectionLink(it) }
    }

    fun resetPaywall() {
        paywallIndicator.reset()
    }

    override fun bind(packageItem: FeedPackageItem, section: Section) {
        // Throws ClassCastException for any other FeedPackageItem subtype.
        genericItem = packageItem as GenericItem
        videoActions.bind(genericItem)
        // bodyActions is bound before the avatar step, which reads its isBodyHidden.
        bodyActions.bind(genericItem.item.legacyItem, genericItem.isInGroup)
        footerActions.bind(genericItem.item)
        // Audio items get a square frame; all others get 1.7778, which is 16:9.
        aspectRatioFrame?.setAspectRatio(if (genericItem.item is AudioItem) 1.0f else 1.7778f)
        val context = itemView.context
        // Single-image layouts load only the first image; a null or empty list passes null to
        // load.
        if (mediaView != null) {
            ImageLoader.with(context).load(genericItem.images?.firstOrNull()).into(mediaView)
        } else {
            val imageItems = genericItem.images?.map { FLMediaViewGroup.MediaItem.ImageItem(it) }
            // With no images, the description gets 4 lines and the frame and divider are hidden;
            // with images it gets 2 lines and the group receives the list.
            if (imageItems.isNullOrEmpty()) {
                descriptionView?.maxLines = 4
                aspectRatioFrame?.visibility = View.GONE
                divider?.visibility = View.GONE
            } else {
                descriptionView?.maxLines = 2
                aspectRatioFrame?.visibility = View.VISIBLE
                divider?.visibility = View.VISIBLE
                mediaGroup?.setItems(imageItems, null, null)
            }
        }
        paywallIndicator.visibility = if (genericItem.item.hasPaywall) View.VISIBLE else View.GONE
        paywallIndicator.setOverlay(overlay)
        paywallIndicator.setUseSmallVariant(useSmallVariant)

        // For label "Opinion" and text "Foo", the title reads "Opinion. Foo", and only "Opinion. "
        // is in accentColor; INCLUSIVE_EXCLUSIVE keeps the text appended afterwards out of the
        // span.
        val titleText = if (genericItem.label != null) {
            SpannableStringBuilder().run {
                val span = ForegroundColorSpan(accentColor)
                val start = length
                append("${genericItem.label}. ")
                setSpan(span, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                append(genericItem.text)
            }.let { SpannedString(it) }
        } else {
            genericItem.text
        }
        titleView.text = titleText
        // Only the large type shows a description; medium shares the same layout, so the view must
        // be hidden explicitly.
        if (genericItem.viewType == ItemType.ITEM_POST_LARGE) {
            descriptionView?.setTextOrHide(genericItem.description)
        } else {
            descriptionView?.visibility = View.GONE
        }

        val avatarUrl = genericItem.authorSectionLink?.image
        // Hidden when there is no image URL or when bodyActions reports the body hidden.
        if (avatarUrl != null && !bodyActions.isBodyHidden) {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader.with(context)
                .load(avatarUrl)
                .placeholder(R.drawable.ic_profile)
                .circleCrop()
                .into(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }

        // Builds the publisher line from the author link, the author name and the item price, and
        // opens any tapped section link through the handler.
        publisherName.text = PackageTitleProvider.buildTitle(
            context,
            genericItem.authorSectionLink,
            genericItem.authorName,
            genericItem.item.legacyItem.itemPrice,
            if (overlay) highlightColor else context.getAttrColor(R.attr.gray_dark),
            FlipboardManager.instance.locale
        ) { sectionLink -> actionHandler.openSectionLink(sectionLink) }
        // Add icon if necessary
        publisherName.setCompoundDrawablesWithIntrinsicBounds(if (genericItem.hasIcon) R.drawable.ic_avatar_settings else 0, 0, 0, 0)
    }

    companion object {
        /**
         * Throws IllegalArgumentException for any type other than the four post types; medium and
         * large share one layout.
         */
        fun create(
            section: Section,
            viewType: ItemType,
            parent: ViewGroup,
            actionHandler: ActionHandler
        ): GenericItemViewHolder {
            val layoutId = when (viewType) {
                ItemType.ITEM_POST_FULL_PAGE -> R.layout.package_item_generic_full_page
                ItemType.ITEM_POST_MEDIUM, ItemType.ITEM_POST_LARGE -> R.layout.package_item_generic
                ItemType.ITEM_POST_SMALL -> R.layout.package_item_generic_small
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${GenericItemViewHolder::class.java.simpleName}!")
            }
            val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            // Overlay is true only for full page, and the small variant only for small.
            return GenericItemViewHolder(section, view, viewType == ItemType.ITEM_POST_FULL_PAGE, viewType == ItemType.ITEM_POST_SMALL, actionHandler)
        }
    }
}
