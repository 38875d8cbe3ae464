/*
 * Builds a vertical RecyclerView of directly playable videos that come after the current item in a
 * section's feed, and plays a tapped video with autoplay. After subscribe(), the section's item
 * events flow into onSectionEvent, and updateContent either builds the list from items already
 * loaded or requests a section sync. Load-more events append videos one at a time, while a
 * finished non-load-more sync rebuilds the whole list. showItem switches the current item and
 * rebuilds. unsubscribe() disposes the event subscription.
 */
package app.content

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.rx.EmptySubscriber
import app.ui.ActionHandler
import app.ui.VideoLauncher
import flipboard.gui.ViewBinder
import util.ColorCompat
import hj.StringFormatter
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import flipboard.model.toVideoItem
import flipboard.service.AppSettings
import flipboard.service.Section
import flipboard.service.SectionSync
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.disposables.Disposable

class VideoListView(
        private val activity: FlipboardActivity,
        private val originSection: Section,
        private val feedSection: Section?,
        private val navFrom: String,
        private var currentItem: FeedItem?
) {

    /**
     * The feed section is preferred for items, events and header title; originSection only
     * supplies the playback section id.
     */
    private val section: Section = feedSection ?: originSection

    val recyclerView = RecyclerView(activity).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundColor(ColorCompat.getColor(activity, R.color.video_list_background))
        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        addItemDecoration(ItemSpacingDecoration())
    }

    /**
     * Scoped to this section and recycler view, then handed to the adapter for item actions.
     */
    private val actionHandler: ActionHandler = ActionHandler(
            activity,
            actionHandlerListener = null,
            section = section,
            binding = null,
            itemDisplayed = null,
            recyclerView = recyclerView,
            navigator = null,
            referringUsageId = "media_player",
            listener = null
    )

    private val adapter: VideoListAdapter = VideoListAdapter(actionHandler, ::onClickVideo)

    /**
     * Property initializers run in declaration order, so the adapter already exists here.
     */
    init {
        recyclerView.adapter = adapter
    }

    /**
     * Passes originSection's id as the section and feedSection's id, which may be null, as the
     * item's section.
     */
    private fun onClickVideo(item: ValidItem<FeedItem>) {
        VideoLauncher.playVideo(
                activityInstance = activity,
                sectionId = originSection.remoteId,
                itemSectionId = feedSection?.remoteId,
                itemId = item.id,
                feedItem = item.legacyItem,
                videoURL = item.legacyItem.getVideoUrl(),
                navFrom = navFrom,
                autoPlay = true,
                isViewVisible = true,
                playbackStartMethod = UsageEvent.PlaybackStartMethodData.item.name
        )
    }

    /**
     * Kept so unsubscribe can dispose the event stream bound in subscribe.
     */
    private var subscription: Disposable? = null

    fun subscribe() {
        // The stream is tied to the recycler view through ViewBinder, and each event is routed to
        // onSectionEvent.
        subscription = ViewBinder.bindToView(
                ColorCompat.applySchedulers(section.itemEventBus.events())
                        .doOnNext { event: Section.ItemEvent ->
                            onSectionEvent(event)
                        },
                recyclerView
        ).subscribeWith(EmptySubscriber())

        // Runs after subscribing, so events from any sync it starts reach onSectionEvent.
        updateContent()
    }

    fun unsubscribe() {
        subscription?.dispose()
    }

    /**
     * A null item matches no index (-1), so populateRelatedVideos keeps every playable video.
     */
    fun showItem(item: FeedItem?) {
        currentItem = item
        updateContent()
        recyclerView.scrollToPosition(0)
    }

    private fun updateContent() {
        // With no items loaded, the list waits for the sync's Finished event to populate.
        if (section.items.isNotEmpty()) {
            populateRelatedVideos()
        } else {
            SectionSync.updateSection(section, false, false)
        }
    }

    private fun onSectionEvent(event: Section.ItemEvent) {
        when (event) {
            is Section.ItemEvent.NewItem -> event.takeIf {
                // Only load-more items are appended, and hidden ones or the current item are
                // skipped. Group items contribute their children instead of themselves.
                it.isLoadMore && !section.isItemHidden(it.item) && it.item != currentItem
            }?.let { e ->
                (e.item.items ?: listOf(e.item)).forEach {
                    it.toPlayableVideo()?.let(adapter::addVideo)
                }
            }
            is Section.ItemEvent.Finished -> {
                // A fresh, non-load-more load has finished, so the list is rebuilt from all items;
                // load-more results were already added one by one.
                if (event.isLoadMore.not()) {
                    populateRelatedVideos()
                }
            }
            else -> {
            }
        }
    }

    // Only direct video files with an allowed extension can be played in the list
    private fun FeedItem.toPlayableVideo(): VideoUrlItem<FeedItem>? {
        // Non-URL video items fail the cast and give null. Only the URL path is tested, so a query
        // string cannot hide the extension. For example, "/v/a.mp4?x=1" passes if the allowed list
        // holds "mp4".
        return (this.toVideoItem(false) as? VideoUrlItem<FeedItem>)
                ?.takeIf { videoItem ->
                    val filePath = Uri.parse(videoItem.videoUrl)?.path
                    if (filePath != null && videoItem.sourceDomain != "youtube.com") {
                        AppSettings.config().allowedVideoFileExtensions.any { filePath.endsWith(it) }
                    } else false
                }
    }

    private fun populateRelatedVideos() {
        // Groups are flattened into their children, then everything up to and including the
        // current item is dropped. With [A, B, C, D] and current B (index 1), drop(2) leaves [C,
        // D]; if the current item is absent, drop(0) keeps all four.
        val videos = section.items
                .let { data ->
                    data.flatMap { item ->
                        item.items ?: listOf(item)
                    }
                }
                .let { items ->
                    val currentItemIndex = items.indexOf(currentItem)
                    items.drop(currentItemIndex + 1)
                }
                .mapNotNull { item ->
                    if (section.isItemHidden(item)) null else item.toPlayableVideo()
                }
        // With a section title, the formatted title goes into the more_from string; without one,
        // more_videos is used.
        val header = section.title
                ?.let(ColorCompat::formatTitle)
                ?.let { title ->
                    StringFormatter.format(activity.getString(R.string.more_from), title)
                } ?: activity.getString(R.string.more_videos)
        adapter.setItems(
                item = currentItem,
                items = videos,
                headerTitle = header
        )
    }

    inner class ItemSpacingDecoration : RecyclerView.ItemDecoration() {

        /**
         * Used both as the top offset and as the height of the drawn divider.
         */
        private val spacing = activity.resources.getDimensionPixelSize(R.dimen.edge_size)

        private val paint = Paint().apply {
            color = ColorCompat.getColor(activity, R.color.grey_1)
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // The first adapter position gets no gap, and every later one gets spacing above it.
            outRect.set(
                    0,
                    if (parent.getChildAdapterPosition(view) == 0) {
                        0
                    } else {
                        spacing
                    },
                    0,
                    0
            )
        }

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            (0 until parent.childCount).forEach { index ->
                val child = parent.getChildAt(index)
                // Paints the gap above each child except position 0, and children without an
                // adapter position (-1) are also skipped. The band runs from spacing above the
                // child's top margin down to that margin's edge, across the full width.
                if (parent.getChildAdapterPosition(child) > 0) {
                    canvas.drawRect(
                            0f,
                            child.top - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin - spacing.toFloat(),
                            parent.width.toFloat(),
                            child.top - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin.toFloat(),
                            paint
                    )
                }
            }
        }
    }
}
