/*
 * Shows a bottom sheet listing the user's home sections and lets them drag favorites into a new
 * order, remove or delete them, hide or unhide dynamic feeds, and open personalization. Section
 * data comes from TopicRegistry through two routes: a one-time load on the IO thread and a stream
 * of registry events tied to the content view. Both routes feed updateLists, which rebuilds the
 * shared items list that the adapter reads. Drags move entries in that list while the finger
 * moves, and onDragFinished then sends the final move to the registry. The reordered flag, which
 * drags and button taps set, decides the success value of the edit_home event sent on dismissal.
 */
package app.carousel

import android.app.Dialog
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.R

import com.google.android.material.bottomsheet.BottomSheetDialog

import dialogs.AlertDialogFragment
import dialogs.DialogListenerAdapter
import dialogs.ProgressDialogFragment

import app.ui.bindTo
import extensions.bindToActivity
import extensions.getActivityContext

import flipboard.activities.FlipboardActivity
import flipboard.gui.ContextMenu
import flipboard.io.IoResult
import flipboard.io.TopicRegistry
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.util.ImageLoader

import app.rx.EmptySubscriber

import touch.SectionItemTouchCallback

import usage.UsageFactory

import hj.StringFormatter
import app.util.observeOnMain
import util.subscribeOnIo

/**
 * navMethod is reported on the dismissal event and on remove-from-home usage, so one sheet
 * instance carries a single navigation method for its whole life.
 */
class HomeReorderSheet(private val activity: FlipboardActivity, private val navMethod: UsageEvent.MethodEventData) {
    /**
     * Inflated once with no parent; the same view goes into each dialog that show() builds, and it
     * also scopes the bindTo subscriptions.
     */
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
    private val countText = contentView.findViewById<TextView>(R.id.favorites_reorder_count)
    private val recyclerView = contentView.findViewById<RecyclerView>(R.id.favorites_reorder_recycler_view)
    /**
     * Row model in display order: index 0 is always cover stories, then favorites, then an
     * optional header followed by hidden opt-outs. The adapter, onItemMoved and onDragFinished all
     * read or mutate this same list.
     */
    private val items = mutableListOf<ReorderItem>()
    private val adapter = SectionAdapter()
    /**
     * Holds ids of hidden sections already logged, so the hidden-section display event fires once
     * per section for this sheet even when rows are rebound or the lists are rebuilt.
     */
    private val hiddenSectionIds = mutableSetOf<String>()

    private val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
    private val itemTouchHelper = ItemTouchHelper(SectionItemTouchCallback(adapter, layoutManager, false))

    /**
     * Assigned only in show(); the personalize click handler dismisses it, which relies on the
     * sheet being shown first.
     */
    private lateinit var dialog: Dialog
    /**
     * Set by any finished drag and by any tap on a row's remove/add button, even if the user then
     * cancels the menu or alert.
     */
    private var reordered = false

    init {
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        // Registry change events rebuild the rows on the main thread for as long as the content
        // view binding allows.
        TopicRegistry.eventBus.events().bindTo(contentView).observeOnMain().doOnNext { handleRegistryEvent(it) }.subscribe(EmptySubscriber())
        // Initial load runs on IO and delivers on main; a failure is only printed, leaving the
        // rows empty until a registry event arrives.
        TopicRegistry.loadFavoritesAndOptOuts().subscribeOnIo().observeOnMain().subscribe(object : EmptySubscriber<IoResult>() {
            override fun onError(e: Throwable) {
                e.printStackTrace()
            }

            override fun onNext(favoritesAndOptOuts: IoResult) {
                updateLists(favoritesAndOptOuts.favorites, favoritesAndOptOuts.optOuts)
            }
        })
        // Attached after the adapter and layout manager are set, so drag handling sees a fully
        // configured RecyclerView.
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    private fun handleRegistryEvent(event: TopicRegistry.Event) {
        // Only Changed events affect the sheet; any other event type is ignored.
        when (event) {
            is TopicRegistry.Event.Changed -> {
                updateLists(event.favoritesAndOptOuts.favorites, event.favoritesAndOptOuts.optOuts)
            }
        }
    }

    /**
     * Full rebuild rather than a diff. With 3 favorites and 2 opt-outs the list becomes 1 cover
     * row + 3 + 1 header + 2 = 7 rows; with no opt-outs the header is left out as well.
     */
    private fun updateLists(favorites: List<Section>, optOuts: List<Section>) {
        items.clear()
        items += ReorderItem.SectionItem(FlipboardManager.instance.user.coverStories, true)
        items += favorites.map { ReorderItem.SectionItem(it, true) }
        if (optOuts.isNotEmpty()) {
            items += ReorderItem.HeaderItem(R.string.manage_hidden)
            items += optOuts.map { ReorderItem.SectionItem(it, false) }
        }
        adapter.notifyDataSetChanged()

        // The count skips dynamic feeds: 4 favorites of which 1 is dynamic gives 3, formatted with
        // the configured maximum.
        countText.text = StringFormatter.format(activity.getString(R.string.home_edit_sheet_header), favorites.fold(0) { count, favorite -> if (favorite.meta().dynamicFeed) count else count + 1 }, AppSettings.current().maxFavoritesCount)
    }

    /**
     * Builds a new BottomSheetDialog on each call and logs an enter event each time.
     */
    fun show() {
        dialog = BottomSheetDialog(activity)
        dialog.setContentView(contentView)
        dialog.setOnDismissListener { onDismissed() }
        dialog.show()
        val event = UsageEvent.create(EventAction.enter, EventCategory.general)
        event.set(CommonEventData.type, EventDataType.dynamic_home_feed_sheet)
        event.submit()
    }

    private fun onDismissed() {
        val event = UsageEvent.create(EventAction.edit_home, EventCategory.section)
        event.set(CommonEventData.success, if (reordered) 1 else 0)
        event.set(CommonEventData.method, navMethod)
        event.submit()
    }

    private inner class SectionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SectionItemTouchCallback.ItemTouchCallbackAdapter {
        override fun getItemCount(): Int = items.size

        /**
         * Type 1 is the header, 2 a favorite and 3 a hidden section; onCreateViewHolder tells
         * apart only 1 and the rest, so 2 and 3 share a holder class but are recycled in separate
         * pools.
         */
        override fun getItemViewType(position: Int) = when (val item = items[position]) {
            is ReorderItem.HeaderItem -> 1
            is ReorderItem.SectionItem -> if (item.isFavorite) 2 else 3
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]

            when {
                // A holder whose class does not match its item is left unbound.
                holder is SectionViewHolder && item is ReorderItem.SectionItem -> holder.bind(item.section, item.isFavorite)
                holder is HeaderViewHolder && item is ReorderItem.HeaderItem -> holder.textView().setText(item.titleRes)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                if (viewType == 1) {
                    HeaderViewHolder(parent)
                } else {
                    SectionViewHolder(parent)
                }

        /**
         * Headers are never draggable; section rows follow the reorderable value set by their
         * latest bind.
         */
        override fun isDraggable(viewHolder: RecyclerView.ViewHolder): Boolean = (viewHolder as? SectionViewHolder)?.isReorderable() == true

        /**
         * The progress dialog stays up until the registry call ends, because doFinally dismisses
         * it on success and on error alike.
         */
        override fun onDragFinished(fromPos: Int, from: RecyclerView.ViewHolder?, toPos: Int, to: RecyclerView.ViewHolder?) {
            val progressDialog = ProgressDialogFragment()
            progressDialog.setLoadingText(R.string.updating_favorites)
            progressDialog.showLoading(activity, "reordering")

            reordered = true

            // Positions are sent relative to the user's own favorites, without cover stories and dynamic feeds
            val modifiedSections = items.filterIsInstance<ReorderItem.SectionItem>()
                    .filter { !it.section.meta().dynamicFeed && !it.section.isCoverStories() }
            // By now onItemMoved has already moved the dragged row to toPos inside items, so its
            // "from" index is read against the order before the move.
            val sectionsBeforeMove = items.toMutableList().apply { add(fromPos, removeAt(toPos)) }.filter { it in modifiedSections }
            // Example: items [cover, A, B, C] with A dragged from 1 to 3 becomes [cover, B, C, A];
            // the rebuilt list is [cover, A, B, C], filtered to [A, B, C], so A's from-index is 0,
            // and in [B, C, A] its to-index is 2, giving moveFavorite(0, 2).
            TopicRegistry.moveFavorite(sectionsBeforeMove.indexOf(items[toPos]), modifiedSections.indexOf(items[toPos]))
                    .subscribeOnIo().observeOnMain()
                    .doFinally { progressDialog.dismiss() }
                    .bindToActivity(activity).subscribe(FavoritesUpdateSubscriber())
        }

        /**
         * Swipes have no effect in this sheet.
         */
        override fun onItemSwiped(position: Int) {
            // ignore
        }

        /**
         * Called at each step of a drag, so items always matches the rows on screen; dragging from
         * 1 to 2 swaps those two entries before notifyItemMoved animates them.
         */
        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val from = draggedViewHolder.adapterPosition
            val to = targetViewHolder.adapterPosition
            items.add(to, items.removeAt(from))
            notifyItemMoved(from, to)
        }

        /**
         * reorderable starts true but is recomputed on every bind, so a recycled holder never
         * keeps a previous row's state.
         */
        inner class SectionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(SectionItemView(parent.context)) {
            private val sectionRow = itemView as SectionItemView
            private var reorderable = false

            init {
                itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemView.context.resources.getDimensionPixelOffset(R.dimen.account_item_height))
                reorderable = true
            }

            fun isReorderable(): Boolean = reorderable

            fun bind(section: Section, isFavorite: Boolean) {
                val sectionId = section.sectionId()
                // Logs a hidden section the first time it is bound and records its id so it is not
                // logged again.
                if (!isFavorite && !hiddenSectionIds.contains(sectionId)) {
                    hiddenSectionIds += sectionId
                    val event = UsageFactory.createSectionEvent(UsageEvent.EventCategory.general, EventAction.display_item, section)
                    event.set(CommonEventData.type, EventDataType.dynamic_home_feed_hidden_section_viewed)
                    event.submit()
                }

                // Only favorites that are neither cover stories nor dynamic feeds can be dragged;
                // isDraggable and the handle's visibility both read this value.
                reorderable = !(section.isCoverStories() || section.meta().dynamicFeed) && isFavorite

                // Every row except cover stories gets the remove/add button.
                sectionRow.removeButton.visibility = if (!section.isCoverStories()) View.VISIBLE else View.GONE
                // INVISIBLE rather than GONE keeps the handle's layout space on rows that cannot
                // be dragged.
                sectionRow.reorderHandleView.visibility = if (reorderable) View.VISIBLE else View.INVISIBLE
                val personalizable = section.isPersonalizable() && !section.isLocked()
                sectionRow.titleIconView.visibility = if (personalizable) View.VISIBLE else View.GONE
                sectionRow.personalizeButton.visibility = if (personalizable) View.VISIBLE else View.GONE

                // A minus icon removes a favorite, while a plus icon on a hidden row brings it
                // back.
                if (isFavorite) {
                    sectionRow.removeButton.setImageResource(R.drawable.ic_fl_minus_s_favorites)
                } else {
                    sectionRow.removeButton.setImageResource(R.drawable.ic_fl_plus_s)
                }

                sectionRow.titleTextView.text = if (section.usesAuthorName()) section.authorDisplayName() else section.title()
                // If the cover item has no usable image, the configured default magazine image is
                // loaded instead.
                val item = section.coverItem()
                val itemImage = item?.availableImage
                if (itemImage != null) {
                    ImageLoader.with(activity).load(itemImage).crop().into(sectionRow.itemImageView)
                } else {
                    ImageLoader.with(activity).loadUrl(AppSettings.current().defaultMagazineImageURLString).crop().into(sectionRow.itemImageView)
                }

                sectionRow.personalizeButton.setOnClickListener {
                    // The sheet closes before personalization opens, so the two do not stack.
                    dialog.dismiss()
                    SectionPersonalizer.show(activity, section, UsageEvent.MethodEventData.personalize, "edit_home")
                }

                // Favorites: a dynamic feed offers a hide-forever menu, a non-custom or locked
                // section goes straight to confirmation, and a custom unlocked section offers
                // remove or delete. Hidden rows: only dynamic feeds unhide; other hidden rows just
                // set reordered.
                sectionRow.removeButton.setOnClickListener { v ->
                    reordered = true
                    if (isFavorite) {
                        if (section.meta().dynamicFeed) {
                            val event = UsageFactory.createSectionEvent(UsageEvent.EventCategory.general, EventAction.enter, section)
                            event.set(CommonEventData.type, EventDataType.dynamic_home_feed_hide_forever_alert)
                            event.submit()
                            val menu = ContextMenu(activity, v)
                            menu.addItemFromRes(R.string.hide_forever) {
                                activity.progressDialog().show()
                                // The progress dialog is dismissed whether hiding succeeds or
                                // fails; the result value itself is not used here.
                                TopicRegistry.hideForever(section).observeOnMain()
                                        .bindTo(contentView)
                                        .doFinally { activity.dismissProgress() }
                                        .subscribe(EmptySubscriber())
                                // The confirm event is sent as soon as the option is chosen,
                                // before the hide call finishes.
                                val confirmEvent = UsageFactory.createSectionEvent(UsageEvent.EventCategory.general, EventAction.tap_action, section)
                                confirmEvent.set(CommonEventData.type, EventDataType.dynamic_home_feed_hide_forever_confirm)
                                confirmEvent.submit()
                            }
                            menu.show()
                        } else if (!section.isCustomSection() || section.isLocked()) {
                            confirmRemoveFromHome(section)
                        } else {
                            val menu = ContextMenu(activity, v)
                            menu.addItem(activity.getString(R.string.action_sheet_remove_from_home)) { confirmRemoveFromHome(section) }
                            menu.addItem(activity.getString(R.string.action_sheet_delete_section)) {
                                // The callback rebuilds the rows from the lists that deleteSection
                                // returns.
                                deleteSection(section, activity, section.magazineTarget(), navMethod, "edit_home", FavoritesUpdateCallback())
                            }
                            menu.show()
                        }
                    } else {
                        if (section.meta().dynamicFeed) {
                            val unhideEvent = UsageFactory.createSectionEvent(UsageEvent.EventCategory.general, EventAction.tap_action, section)
                            unhideEvent.set(CommonEventData.type, EventDataType.dynamic_home_feed_unhide)
                            unhideEvent.submit()
                            activity.progressDialog().show()
                            TopicRegistry.unhide(section).observeOnMain()
                                    .bindTo(contentView)
                                    .doFinally { activity.dismissProgress() }
                                    .subscribe(EmptySubscriber())
                        }
                    }
                }

                // Dragging starts as soon as the handle is pressed; returning false leaves the
                // touch event unconsumed.
                sectionRow.reorderHandleView.setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        itemTouchHelper.startDrag(this@SectionViewHolder)
                    }
                    false
                }
            }

            /**
             * Removal happens only after the user confirms; the positive button is handled by
             * RemoveFromHomeAction.
             */
            fun confirmRemoveFromHome(section: Section) {
                val alert = AlertDialogFragment()
                alert.setTitle(itemView.getActivityContext().resources.getString(R.string.action_sheet_remove_from_home))
                alert.setPositiveButtonId(R.string.remove_button)
                alert.setNegativeButtonId(R.string.cancel_button)
                alert.setListener(RemoveFromHomeAction(section, this))
                alert.show(itemView.getActivityContext(), "remove_from_home")
            }
        }

        /**
         * The root of the inflated layout is cast straight to a TextView, so that layout must have
         * a TextView as its root.
         */
        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.simple_list_subhead, parent, false)) {
            private val titleView = itemView as TextView

            fun textView(): TextView = titleView
        }
    }

    /**
     * Only the positive button is overridden, so cancelling leaves the lists as they are.
     */
    private inner class RemoveFromHomeAction(private val section: Section, private val holder: SectionAdapter.SectionViewHolder) : DialogListenerAdapter() {
        override fun onPositiveClicked(dialog: DialogFragment) {
            // Bound to the activity; success logs a value of 1 and rebuilds the rows from the
            // result, while an error logs 0.
            TopicRegistry.removeFromHome(section, "carousel").subscribeOnIo().observeOnMain()
                    .bindToActivity(holder.itemView.getActivityContext())
                    .doOnNext { onRemoved(section, it) }
                    .doOnError { onRemoveFailed(section, it) }
                    .subscribe(EmptySubscriber())
        }

        private fun onRemoved(section: Section, result: IoResult) {
            // Destructures IoResult into its first two components, which updateLists receives as
            // favorites and opt-outs.
            val (newFavorites, newOptOuts) = result
            logSectionUsage(section, EventDataType.remove_from_home, navMethod, "edit_home", 1)

            updateLists(newFavorites, newOptOuts)
        }

        private fun onRemoveFailed(section: Section, error: Throwable) {
            logSectionUsage(section, EventDataType.remove_from_home, navMethod, "edit_home", 0)
        }
    }

    /**
     * A plain function value, so deleteSection can pass the new lists back to the sheet.
     */
    private inner class FavoritesUpdateCallback : (List<Section>, List<Section>) -> Unit {
        override fun invoke(newFavoritesList: List<Section>, newOptOutsList: List<Section>) {
            this@HomeReorderSheet.updateLists(newFavoritesList, newOptOutsList)
        }
    }

    /**
     * Only errors are handled; successful results are ignored, so the rows keep the local order
     * made by the drag.
     */
    private inner class FavoritesUpdateSubscriber : EmptySubscriber<IoResult>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
            val alert = AlertDialogFragment()
            alert.setTitleId(R.string.tap_option_generic_failure_title)
            alert.setMessageId(R.string.tap_option_generic_failure_message)
            alert.show(activity, "error")
        }
    }
}
