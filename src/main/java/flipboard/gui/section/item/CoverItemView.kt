/*
 * Shows one feed item as a cover card: the constructor inflates the cover layout and caches its
 * child views, and bind fills them from a FeedItem and wires their click handlers. bind must
 * succeed with a non-null section and item before getItem is called, because feedItem is lateinit
 * and reading it earlier throws. Action slots are not supported, so the action methods do nothing
 * or report false.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionActions
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import util.ColorCompat
import ui.SectionLinkHelper
import app.R.drawable as DrawableRes
import app.R.id as IdRes
import app.R.layout as LayoutRes
import app.R.string as StringRes

class CoverItemView(context: Context) : ConstraintLayout(context), ItemView {
    private val coverImage: FLMediaView
    private val titleView: TextView
    private val curatedByView: TextView
    private val publisherView: TextView
    private val overflowButton: View
    private val headerContainer: View
    private lateinit var feedItem: FeedItem
    private val typeLabel: TextView

    override fun setActionClickListener(actionIndex: Int, onClickListener: OnClickListener) {}
    override fun hasActionAt(actionIndex: Int) = false
    override fun isCollapsible() = false
    override fun getItem() = feedItem
    override fun getView() = this

    /**
     * Either null argument returns before anything changes, so the view keeps whatever an earlier
     * bind put there.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null) {
            return
        }
        if (item == null) {
            return
        }
        feedItem = item
        item.apply {
            // The cover image comes from the item's own section tile; without one the image view
            // is set to GONE so it takes no space.
            val image = item.section?.tileImage
            if (image != null) {
                this@CoverItemView.coverImage.visibility = View.VISIBLE
                ImageLoader.with(context).load(image).into(this@CoverItemView.coverImage)
            } else {
                this@CoverItemView.coverImage.visibility = View.GONE
            }
            titleView.text = title
            val authorSectionLink = SectionLinkHelper.getAuthorSectionLink(item)

            // The verified badge goes in the end slot only when verifiedType is non-null; 0 in the
            // other slots and as the fallback means no drawable.
            publisherView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, item.verifiedType?.let { DrawableRes.verified_badge } ?: 0, 0)
            ColorCompat.setTextOrHide(publisherView, item.authorDisplayName)
            ColorCompat.setTextOrHide(typeLabel, context.getText(StringRes.cover_item_type_label))
            // The publisher name and the curated-by text open the same author link, which is
            // looked up once per bind above.
            publisherView.setOnClickListener {
                SectionNavigator.from(authorSectionLink).open(context, "sectionLink")
            }
            curatedByView.setOnClickListener {
                SectionNavigator.from(authorSectionLink).open(context, "sectionLink")
            }
            // The cast requires this view to be built with a FlipboardActivity context; any other
            // context throws ClassCastException on tap.
            overflowButton.setOnClickListener {
                SectionActions.openItem(context as FlipboardActivity, getView(), item, section,
                    showFlip = true, showShare = true, showLike = true)
            }
        }
    }

    init {
        LayoutInflater.from(context).inflate(LayoutRes.cover_item, this)
        coverImage = findViewById(IdRes.cover_item_image)
        titleView = findViewById(IdRes.cover_item_title)
        curatedByView = findViewById(IdRes.cover_curated_by_text)
        publisherView = findViewById(IdRes.cover_publisher_name)
        overflowButton = findViewById(IdRes.item_action_bar_overflow)
        headerContainer = findViewById(IdRes.header_detail_container)
        // The type label is found inside the header container rather than across the whole view.
        typeLabel = headerContainer.findViewById(IdRes.carousel_item_type)
    }

}
