/*
 * Renders a fixed list of magazine feed items as tiles in a RecyclerView, each tile showing a
 * cover image, title, curator by-line and a hashtag-style topic list. The adapter only inflates
 * one layout per holder and passes the item plus the containing section to the holder's bind,
 * which does all the view work. When an item has a remote id, bind resolves a Section for it
 * through the current user, wires the follow button to it and makes the cover open it. Without an
 * id the follow button is hidden and the cover click is cleared.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import extensions.formatString
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import app.R

class MagazineTileAdapter(
        private val context: Context, private val section: Section, private val magazineList: List<FeedItem>
) : RecyclerView.Adapter<MagazineTileAdapter.MagazineViewHolder>() {

    override fun onBindViewHolder(holder: MagazineViewHolder, position: Int) {
        holder.bind(magazineList[position], section)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineViewHolder {
        return MagazineViewHolder(LayoutInflater.from(context).inflate(R.layout.magazine_list_item, parent, false))
    }

    override fun getItemCount(): Int {
        return magazineList.size
    }

    /**
     * Child views are looked up once per holder and reused for every item the recycled holder is
     * bound to.
     */
    class MagazineViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val tileImage: FLMediaView = itemView.findViewById(R.id.magazine_tile_image)
        private val nameView: FLTextView = itemView.findViewById(R.id.magazine_name)
        private val byLineView: FLTextView = itemView.findViewById(R.id.magazine_by_line)
        private val topicsView: FLTextView = itemView.findViewById(R.id.magazine_topics_text)
        private val followButton: FollowButton = itemView.findViewById(R.id.follow_magazine_button)
        private val contentFromView: FLTextView = itemView.findViewById(R.id.magazine_content_from)

        fun bind(magazine: FeedItem, containingSection: Section) {
            val context = itemView.context

            ImageLoader.with(context).loadUrl(magazine.imageUrl).into(tileImage)
            nameView.text = magazine.title
            byLineView.text = formatString(context.getString(R.string.curated_by_fmt), magazine.authorDisplayName)
            topicsView.text = formatTopics(magazine)
            contentFromView.text = context.getString(R.string.content_from)

            val magazineID: String? = magazine.remoteid
            // A null remoteid skips the user lookup entirely, so magazineSection stays null and
            // the tile falls into the no-follow branch below.
            val magazineSection = magazineID?.let {
                FlipboardManager.instance.getUser().getOrCreateSection(it, magazine.feedType, magazine.title, magazine.service, magazine.imageUrl, false)

            }
            if (magazineSection != null) {
                followButton.visibility = View.VISIBLE
                followButton.setFollowingGravity(true)
                followButton.setSection(magazineSection)
                followButton.setFeedId(containingSection.getSectionId())
                // The same "pagebox" source tag is used for follow events here and for navigation
                // on cover click.
                followButton.from = "pagebox"
                tileImage.setOnClickListener {
                    SectionNavigator.forSection(magazineSection).open(context, "pagebox")
                }
            } else {
                followButton.visibility = View.GONE
                // Holders are recycled, so the listener must be removed explicitly or a tile would
                // still open the magazine from its previous binding.
                tileImage.setOnClickListener(null)
            }


        }

        private fun formatTopics(magazine: FeedItem): String {
            val magazineTopics = magazine.sections
            val topicTitles = ArrayList<String>()
            magazineTopics?.forEach { feedSectionLink -> topicTitles.add("#" + feedSectionLink.title) }
            // Titles "Tech" and "Art" give the list text "[#Tech, #Art]", which becomes "#Tech,
            // #Art"; a null sections list gives an empty string.
            return topicTitles.toString().replace("[", "").replace("]", "")
        }
    }
}
