/*
 * Feeds a RecyclerView with video rows. setItems rebuilds the list as an optional current-video
 * row, a header, then either the videos or a single no-more-videos row. addVideo appends one video
 * at a time. Binding near the end of the list asks the action handler to load more.
 */
package app.content

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FeedItemType
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import flipboard.model.toVideoItem
import app.ui.ActionHandler

class VideoListAdapter(
        private val actionHandler: ActionHandler,
        private val onClickVideo: (ValidItem<FeedItem>) -> Unit
) : RecyclerView.Adapter<ItemViewHolder>() {

    private val items = mutableListOf<VideoListRow>()

    fun addVideo(item: VideoUrlItem<FeedItem>) {
        items.add(VideoListItem(item))
        notifyItemInserted(items.lastIndex)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(items[position])

        // For example, with 20 rows this fires for positions 14 and up. It runs on every such
        // bind, so loadMore can be called repeatedly.
        if (position + 5 >= (items.size - 1)) {
            actionHandler.loadMore()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // The view type is the enum ordinal from getItemViewType, mapped back through values().
        return when (FeedItemType.values()[viewType]) {
            FeedItemType.VIDEO_ITEM -> VideoItemViewHolder(parent, onClickVideo)
            FeedItemType.HEADER -> HeaderViewHolder(parent)
            FeedItemType.NO_MORE_VIDEOS -> NoMoreVideosViewHolder(parent)
            FeedItemType.CURRENT_VIDEO_INFO -> VideoInfoViewHolder(parent, actionHandler)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].viewType.ordinal

    fun setItems(item: FeedItem?, items: List<VideoUrlItem<FeedItem>>, headerTitle: String) {
        this.items.clear()

        // The current-video row is added only when an item is given and its conversion is
        // non-null.
        item?.toVideoItem(false)?.let { this.items.add(CurrentVideoItem(it)) }

        this.items.add(HeaderItem(headerTitle))

        if (items.isEmpty()) {
            this.items.add(NoMoreVideosItem())
        } else {
            items.forEach { video -> this.items.add(VideoListItem(video)) }
        }

        notifyDataSetChanged()
    }
}
