/*
 * Fills a package header card from a SectionCoverPackageHeader: header image with optional
 * attribution, title, avatar, author line with a verified badge, an optional follow button, and a
 * linkified subtitle with a disclaimer line on section covers. Each call to bind sets every view's
 * visibility again from the current item, so a recycled holder keeps nothing from its previous
 * item. The bound header is stored in a field so that the author click listener, set once at
 * construction, opens the author section of whichever item was bound last.
 */
package app.feed.card

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui.ActionHandler
import app.ui.buildAuthorLine
import app.ui.linkify
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import util.ColorCompat
import app.R
import app.R.color as ColorRes
import app.R.dimen as DimenRes
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

class PackageHeaderViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) : BaseViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.package_header, parent, false)), ActivePageRecyclerViewWrapper.ActivePage {
    private val imageContainer = itemView.findViewById<View>(IdRes.package_header_image_container)
    private val image = itemView.findViewById<FLMediaView>(IdRes.package_header_image)
    private val imageAttribution = itemView.findViewById<TextView>(IdRes.package_header_image_attribution)
    private val title = itemView.findViewById<TextView>(IdRes.package_header_title)
    private val authorContainer = itemView.findViewById<View>(IdRes.package_header_author_container)
    private val avatar = itemView.findViewById<FLMediaView>(IdRes.package_header_avatar)
    private val author = itemView.findViewById<TextView>(IdRes.package_header_author)
    private val timestamp = itemView.findViewById<TextView>(IdRes.package_header_timestamp)
    private val followButton = itemView.findViewById<FollowButton>(IdRes.package_header_author_follow_button)
    private val subtitle = itemView.findViewById<TextView>(IdRes.package_header_subtitle)
    private val disclaimerTextView = itemView.findViewById<TextView>(IdRes.package_header_disclaimer_text_view)
    private val disclaimerDivider = itemView.findViewById<View>(IdRes.package_header_disclaimer_divider)
    private val cornerBracketTopLeft = itemView.findViewById<View>(IdRes.package_header_corner_bracket_top_left)
    private val cornerBracketBottomRight = itemView.findViewById<View>(IdRes.package_header_corner_bracket_bottom_right)
    /**
     * Assigned only in bind and read by onAuthorClick, so an author click before the first bind
     * would throw because the property is still uninitialized.
     */
    private lateinit var packageHeader: SectionCoverPackageHeader

    init {
        authorContainer.setOnClickListener(this::onAuthorClick)
    }

    override fun bind(packageItem: FeedPackageItem, section: Section) {
        // The cast throws ClassCastException if any other FeedPackageItem type is passed in.
        this.packageHeader = packageItem as SectionCoverPackageHeader
        val context = itemView.context

        // HEADER IMAGE
        val image = packageItem.image
        // Without an image the attribution is hidden too, since it only describes the image.
        if (image == null) {
            imageContainer.visibility = View.GONE
            imageAttribution.visibility = View.GONE
        } else {
            imageContainer.visibility = View.VISIBLE
            ImageLoader.from(context).load(packageItem.image).into(this.image)

            // IMAGE ATTRIBUTION
            imageAttribution.visibility = View.VISIBLE
            ColorCompat.setTextOrHide(imageAttribution, packageItem.attribution
                    ?.let { context.getString(StringRes.image_attribution_format, it) })
            imageContainer.layoutParams = (imageContainer.layoutParams as ViewGroup.MarginLayoutParams).apply {
                // With an attribution line under the image the container gets no bottom margin;
                // without one it uses the package_header_image_margin_bottom dimension.
                bottomMargin = if (imageAttribution.visibility == View.VISIBLE) 0
                else context.resources.getDimensionPixelSize(DimenRes.package_header_image_margin_bottom)
            }
        }

        // TITLE
        title.text = packageItem.title

        // AVATAR
        val authorImage = packageItem.authorImage
        if (authorImage == null) {
            avatar.visibility = View.GONE
        } else {
            avatar.visibility = View.VISIBLE
            ImageLoader.from(context).asCircle()
                    .placeholder(DrawableRes.avatar_placeholder)
                    .load(authorImage)
                    .into(avatar)
        }

        // AUTHOR
        val feedItem = packageItem.coverItem.legacyItem
        // A resource id of 0 tells setCompoundDrawablesRelativeWithIntrinsicBounds to set no
        // drawable, so unverified authors get no badge at the end of the text.
        val verifiedIcon = if (feedItem.verifiedType != null) DrawableRes.verified_badge else 0
        author.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedIcon, 0)
        val authorTypeface = FlipboardManager.instance.authorTypeface
        val authorText = feedItem.buildAuthorLine(context, ColorCompat.getThemeColor(context, R.attr.author_text_color), authorTypeface)
        ColorCompat.setTextOrHide(author, authorText)

        // Hidden on every bind; nothing in this holder shows it again.
        timestamp.visibility = View.GONE

        // FOLLOW BUTTON
        val authorSection = feedItem.authorSectionLink?.let { FlipboardManager.instance.account.getSectionForLink(it) }
        // Shown only when all three hold: the item reports a header image, the author link
        // resolves to a section in the account, and that section is not hidden. For example, a
        // header without an image never shows the button, even for a known author.
        if (packageItem.hasHeaderImage && authorSection != null && !authorSection.isHidden) {
            followButton.visibility = View.VISIBLE
            // Same "package_author" tag that onAuthorClick passes when opening the author section.
            followButton.from = "package_author"
            followButton.setSection(authorSection)
            followButton.setFeedId(section.feedId)
        } else {
            followButton.visibility = View.GONE
        }

        // SUBTITLE
        // The disclaimer is hidden when the text already contains it; otherwise the text is cut before it
        var trimmedText: String? = this.packageHeader.text
        if (section.isSectionCover()) {
            if (trimmedText != null && trimmedText.contains(disclaimerTextView.text)) {
                disclaimerTextView.visibility = View.GONE
                disclaimerDivider.visibility = View.GONE
            } else {
                // A null text also lands here, so the disclaimer line shows whenever the text is
                // missing.
                disclaimerTextView.visibility = View.VISIBLE
                disclaimerDivider.visibility = View.VISIBLE
                val end = trimmedText?.indexOf(disclaimerTextView.text.toString())
                if (end != null && end >= 0) {
                    trimmedText = trimmedText?.substring(0, end)?.trim()
                }
            }
        } else {
            // Outside section covers the disclaimer and divider never show, and the text is kept
            // whole.
            disclaimerTextView.visibility = View.GONE
            disclaimerDivider.visibility = View.GONE
        }

        // A null text stays null and reaches setTextOrHide as null. Section links found in the
        // text are drawn in link_color and opened through the action handler.
        val styledText = trimmedText?.linkify(null, ColorCompat.getColor(context, ColorRes.link_color)) { sectionLink ->
            actionHandler.openSectionLink(sectionLink)
        }
        ColorCompat.setTextOrHide(subtitle, styledText)

        // The two brackets frame the header only when it has no subtitle, and they always share
        // one visibility.
        cornerBracketTopLeft.visibility = if (!this.packageHeader.hasSubtitle) View.VISIBLE else View.GONE
        cornerBracketBottomRight.visibility = if (!this.packageHeader.hasSubtitle) View.VISIBLE else View.GONE
    }

    private fun onAuthorClick(v: View) {
        // Does nothing when the header has no author section link.
        packageHeader.authorSectionLink?.let {
            actionHandler.openSectionLink(
                    it, "package_author")
        }
    }
}
