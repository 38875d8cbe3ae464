/*
 * Renders a condensed package header from the package_header_condensed layout. Each bind casts the
 * item to SectionCoverCondensedHeader and stores it, then fills the title, the linkified
 * description, the avatar, the author name with an optional verified badge, and a follow button.
 * The author-row click handler reads the stored header, so bind must run before that row is
 * tapped. Link taps go out through the ActionHandler.
 */
package app.feed.card

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.R
import app.ui.ActionHandler
import app.ui.linkify
import app.util.compatColor
import app.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class CondensedPackageViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) : BaseViewHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.package_header_condensed,
        parent,
        false
    )
) {

    private val titleView: TextView = itemView.findViewById(R.id.package_header_condensed_title)
    private val descriptionView: TextView = itemView.findViewById(R.id.package_header_condensed_description)
    private val authorView: TextView = itemView.findViewById(R.id.package_header_condensed_author)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.package_header_condensed_avatar)
    private val followButton: FollowButton = itemView.findViewById(R.id.package_header_condensed_follow_button)
    private val authorContainer: LinearLayout = itemView.findViewById(R.id.package_header_condensed_author_container)
    /**
     * Replaced on every bind, so the click handler always sees the most recently bound header.
     */
    private lateinit var packageHeader: SectionCoverCondensedHeader

    init {
        authorContainer.setOnClickListener { onAuthorClicked(it) }
    }

    private fun onAuthorClicked(view: View) {
        // Does nothing when the header has no author link; tags the call with "package_author",
        // the same value bind gives the follow button.
        packageHeader.authorSectionLink?.let { actionHandler.openLink(it, "package_author") }
    }

    override fun bind(packageItem: FeedPackageItem, section: Section) {
        // Binding any other FeedPackageItem subtype throws ClassCastException here.
        packageHeader = packageItem as SectionCoverCondensedHeader
        titleView.text = packageHeader.title
        // A null description stays null for setTextOrHide; otherwise its links are colored black
        // and open through openSectionLink.
        val description = packageHeader.description?.let {
            it.linkify(null, itemView.context.compatColor(R.color.black)) { sectionLink ->
                actionHandler.openSectionLink(sectionLink)
            }
        }
        descriptionView.setTextOrHide(description)
        // Both branches set visibility explicitly because the same holder can be bound again with
        // a different header.
        packageHeader.authorImage.let {
            if (it == null) {
                avatarView.visibility = View.GONE
            } else {
                avatarView.visibility = View.VISIBLE
                ImageLoader.with(itemView.context)
                    .circleCrop()
                    .placeholder(R.drawable.ic_profile)
                    .load(it)
                    .into(avatarView)
            }
        }
        // Zero means no end drawable, so an unverified author clears a badge left over from an
        // earlier bind.
        val verifiedDrawable = if (packageHeader.isVerified) R.drawable.ic_verified_badge else 0
        authorView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedDrawable, 0)
        authorView.text = packageHeader.authorSectionLink?.title
        // Resolves the author's Section through the section manager; null when there is no author
        // link.
        val authorSection = packageHeader.authorSectionLink?.let {
            FlipboardManager.instance.sectionManager.getSectionByLink(it)
        }
        // Shown only for expandable headers whose author section resolves and is not owned by the
        // current user; a non-expandable header hides it even for another user's section.
        if (packageHeader.isExpandable && authorSection != null && !authorSection.isOwnedByCurrentUser()) {
            followButton.visibility = View.VISIBLE
            followButton.from = "package_author"
            followButton.setSection(authorSection)
            followButton.setFeedId(section.feedId)
        } else {
            followButton.visibility = View.GONE
        }
    }
}
