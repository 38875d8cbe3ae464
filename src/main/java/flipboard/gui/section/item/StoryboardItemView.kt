/*
 * Renders one storyboard card: the title, description, author avatar and name, tile image, action
 * bar and an optional sponsor header. setItem is the entry point and sets item and contentItem,
 * which getItem, onViewableChanged and the click handlers all read afterwards, so it must run
 * first. Text, author and sponsor data come from contentItem, the item that item refers to when
 * there is one. The tile image, background color and ad tracking come from the outer item. Colors
 * chosen in setupTileImage decide the action bar inversion and the text tints.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import util.ColorCompat

import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.AdFlipTracker
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.ProfileNavigator

import helpers.SectionLinks
import helpers.ViewUtils

import app.R

import listeners.ViewVisibilityListener

class StoryboardItemView(context: Context) : ConstraintLayout(context), ItemView, ViewVisibilityListener {
    /**
     * Both are lateinit, so reading either before setItem has stored a value throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var item: FeedItem
    private lateinit var contentItem: FeedItem

    /**
     * Inflating with this as root attaches the layout to this view, so the findViewById
     * initializers below can resolve; they run in declaration order, after this line.
     */
    private val storyboardItemLayout: View = LayoutInflater.from(context).inflate(R.layout.css_layout_storyboard_item, this)

    private val storyboardItemImage: FLMediaView = findViewById(R.id.storyboard_item_image)
    private val storyboardItemTitle: TextView = findViewById(R.id.storyboard_item_title)
    private val storyboardItemDescription: TextView = findViewById(R.id.storyboard_item_description)

    private val sponsoredStoryboardHeader: View = storyboardItemLayout.findViewById(R.id.sponsored_storyboard_header)
    private val sponsoredBrandName: TextView = sponsoredStoryboardHeader.findViewById(R.id.sponsored_gateway_header_brand_name)
    private val sponsoredImage: ImageView = sponsoredStoryboardHeader.findViewById(R.id.sponsored_gateway_header_image)
    private val sponsoredPresentedBy: TextView = sponsoredStoryboardHeader.findViewById(R.id.sponsored_gateway_header_presented_by)
    private val sponsorOpenView: View = sponsoredStoryboardHeader.findViewById(R.id.sponsored_gateway_open_sponsor_view)

    private val storyboardHeaderDetailContainer: View = storyboardItemLayout.findViewById(R.id.storyboard_item_header_detail_container)
    private val franchiseTypeLabel: TextView = storyboardHeaderDetailContainer.findViewById(R.id.franchise_carousel_item_type)

    private val storyboardPublisherDetailContainer: View = storyboardItemLayout.findViewById(R.id.storyboard_item_publisher_detail_container)
    private val publisherAvatar: FLMediaView = storyboardPublisherDetailContainer.findViewById(R.id.storyboard_item_publisher_avatar)
    private val curatedByLabel: TextView = storyboardPublisherDetailContainer.findViewById(R.id.storyboard_item_curated_by)
    private val curatorName: TextView = storyboardPublisherDetailContainer.findViewById(R.id.storyboard_item_curator_name)

    private val contentBackground: View = findViewById(R.id.storyboard_item_content_background)

    private val actionBar: ItemActionBar = findViewById(R.id.storyboard_item_action_bar)

    /**
     * With sponsoredUrlClickout the URL opens in an external app through ACTION_VIEW; otherwise
     * ProfileNavigator opens it inside the app.
     */
    private fun onSponsorClick(v: View) {
        if (contentItem.sponsoredUrlClickout) {
            val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(contentItem.sponsorUrl))
            // If no activity can handle the URI, the click does nothing instead of starting an
            // unresolvable intent.
            if (intent.resolveActivity(context.packageManager) != null) {
                ViewUtils.getActivity(this).startActivity(intent)
            }
        } else {
            ProfileNavigator.openUrl(context, null, contentItem.sponsorUrl, "layout")
        }
    }

    private fun loadSponsorLogo() {
        val tileImage = item.section?.tileImage

        // Light-mode logo only when there is no tinted background and the theme is light
        val logoUrl: String? = if (tileImage?.backgroundColorHint == null && !ColorCompat.isDarkMode(context)) {
            contentItem.sponsoredItemLogoImageUrlLightMode?.toString()
        } else {
            contentItem.sponsoredItemLogoImageUrlDarkMode?.toString()
        }

        // Only the chosen variant is tried; if it is null the logo view is hidden and the other
        // variant is not used.
        if (logoUrl != null) {
            sponsoredImage.visibility = View.VISIBLE
            ImageLoader.with(context).load(logoUrl).prepare().into(sponsoredImage)
        } else {
            sponsoredImage.visibility = View.GONE
        }
    }

    private fun onAuthorClick(authorSectionLink: ValidSectionLink, view: View) {
        SectionNavigator.fromSectionLink(authorSectionLink).navigate(context, "sectionLink")
    }

    private fun setupAuthorAvatar(item: FeedItem) {
        val authorImage = item.authorImage
        // The avatar is hidden when there is no author image and shown again on a later bind that
        // has one.
        if (authorImage == null) {
            publisherAvatar.visibility = View.GONE
        } else {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader.with(context).avatarStyle().placeholder(R.drawable.placeholder_status_author_image).load(authorImage).into(publisherAvatar)
        }
    }

    private fun setupAuthorDetailClickListener(link: ValidSectionLink) {
        storyboardPublisherDetailContainer.setOnClickListener { view ->
            onAuthorClick(link, view)
        }
    }

    private fun setupAuthorName(item: FeedItem) {
        // Resource id 0 means no end drawable, which clears a badge set by an earlier bind of a
        // reused view.
        val verifiedIcon = if (item.verifiedType != null) R.drawable.icon_badge else 0
        curatorName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedIcon, 0)
        ColorCompat.setTextOrGone(curatorName, item.authorDisplayName)
    }

    private fun setupTileImage(item: FeedItem) {
        val tileImage = item.section?.tileImage
        // With no tile image the media view's visibility is left as it was.
        if (tileImage != null) {
            storyboardItemImage.visibility = View.VISIBLE
            ImageLoader.with(context).load(tileImage).into(storyboardItemImage)
        }
        // A hint is used only when the render hints do not prefer a neutral background: a hint
        // with prefersNeutralBackgroundColor null or false gives the hint as the background, while
        // the same hint with true gives null.
        val prefersDarkBackgroundColor = tileImage?.backgroundColorHint != null && item.itemRenderHints?.prefersNeutralBackgroundColor != true
        val background = if (prefersDarkBackgroundColor) {
            tileImage?.backgroundColorHint
        } else {
            null
        }
        // A colored background inverts the action bar; no color keeps it normal.
        actionBar.setInverted(background != null)

        // Theme text colors and the sponsor button tint are applied only without a colored
        // background; with one, the existing colors are left unchanged.
        if (background == null) {
            val textColor = ColorCompat.getThemeColor(context, R.attr.styles_cover)

            curatedByLabel.setTextColor(textColor)
            sponsoredPresentedBy.setTextColor(textColor)
            curatorName.setTextColor(textColor)
            storyboardItemDescription.setTextColor(textColor)
            sponsoredBrandName.setTextColor(textColor)
            val sponsorButtonTint = ColorCompat.getThemeColor(context, R.attr.styles_coverInactive)
            sponsorOpenView.backgroundTintList = ColorStateList.valueOf(sponsorButtonTint)
        }

        // The hint color or the theme background fills both the content area and the sponsor
        // header, so they always match.
        val finalBackground = background
            ?: ColorCompat.getThemeColor(context, R.attr.styles_background)
        contentBackground.setBackgroundColor(finalBackground)
        sponsoredStoryboardHeader.setBackgroundColor(finalBackground)
    }

    /**
     * Only index 0 returns a view, so setActionClickListener does nothing for any other index.
     */
    fun getActionBarChild(index: Int): View? {
        return if (index == 0) actionBar.getActionView(index) else null
    }

    override fun setActionClickListener(index: Int, clickListener: View.OnClickListener) {
        getActionBarChild(index)?.setOnClickListener(clickListener)
    }

    /**
     * The offset becomes the image's top margin, moving the card content down by topOffsetPx
     * pixels; true is always returned.
     */
    override fun setTopOffset(topOffsetPx: Int): Boolean {
        (storyboardItemImage.layoutParams as ViewGroup.MarginLayoutParams).topMargin = topOffsetPx
        return true
    }

    /**
     * An impression is tracked each time the card becomes viewable while the outer item carries an
     * ad; the result simply echoes isViewable.
     */
    override fun onViewableChanged(isViewable: Boolean): Boolean {
        val ad = item.adHolder?.ad
        if (isViewable && ad != null) {
            AdFlipTracker.trackEvent(item.impressionValue, AdFlipTracker.TrackingEventType.IMPRESSION, ad.impression_tracking_urls, false, ad, this)
        }
        return isViewable
    }

    override fun getItem(): FeedItem {
        return item
    }

    override fun getView(): StoryboardItemView {
        return this
    }

    override fun setItem(section: Section?, pageBoxSection: Section?, item: FeedItem?) {
        // A null page-box section or item returns before any field is set, so the previous binding
        // stays on screen.
        if (pageBoxSection == null) return
        if (item == null) return
        this.item = item
        // When item refers to another item, that item supplies the displayed content; otherwise
        // item is its own content.
        this.contentItem = item.refersTo ?: item
        val isSponsored = contentItem.isSponsoredStoryboard
        // Brand-sponsored storyboards get the sponsor header instead of the "sponsored" type
        // label.
        val showSponsoredLabel = isSponsored && !contentItem.isSponsoredByBrand
        val link = SectionLinks.getAuthorSectionLink(contentItem)

        setupTileImage(item)

        storyboardItemTitle.text = contentItem.title

        // A non-blank caption hides the description; only when the caption is blank is the
        // description shown, and it is hidden if it has no text.
        if (!contentItem.captionText.isNullOrBlank()) {
            storyboardItemDescription.visibility = View.GONE
        } else {
            ColorCompat.setTextOrGone(storyboardItemDescription, contentItem.description)
        }

        setupAuthorAvatar(contentItem)
        setupAuthorName(contentItem)

        actionBar.bind(pageBoxSection, contentItem)

        // The type label reads "sponsored" only for storyboards that are sponsored but not by a
        // brand; every other card reads "issue".
        val sectionLabelText = if (showSponsoredLabel) context.getText(R.string.sponsored) else context.getText(R.string.issue)
        ColorCompat.setTextOrGone(franchiseTypeLabel, sectionLabelText)

        // The author link's click listener is set on every bind, replacing the listener from any
        // earlier item.
        setupAuthorDetailClickListener(link)
        // The sponsor header is shown only for brand-sponsored content; its name, "presented by"
        // text and logo are refreshed on each such bind.
        if (contentItem.isSponsoredByBrand) {
            sponsoredStoryboardHeader.visibility = View.VISIBLE
            ColorCompat.setTextOrGone(sponsoredBrandName, contentItem.sponsoredBy)
            ColorCompat.setTextOrGone(sponsoredPresentedBy, context.getText(R.string.card_sponsored_presented))
            loadSponsorLogo()
            val sponsorUrl = contentItem.sponsorUrl
            // With no sponsor URL, the open button is hidden and the header has no click listener.
            if (sponsorUrl.isNullOrBlank()) {
                sponsorOpenView.visibility = View.GONE
                sponsoredStoryboardHeader.setOnClickListener(null)
            } else {
                sponsorOpenView.visibility = View.VISIBLE

                sponsoredStoryboardHeader.setOnClickListener { view ->
                    onSponsorClick(view)
                }
            }
        } else {
            sponsoredStoryboardHeader.visibility = View.GONE
        }
    }

    /**
     * The card is never laid out full bleed.
     */
    override fun isFullBleed(): Boolean {
        return false
    }
}
