/*
 * Builds a vertical RecyclerView list for choosing the magazine to flip into. The init block fills
 * a list of FlipItem rows: a header, a create row, the user's magazines minus remoteId, and
 * suggested rows when none remain. It then starts an IO request for community groups whose result
 * appends a second section to that same list. ItemAdapter turns each row's type value into one of
 * four view holders. Magazine rows run a login and email check for community feeds before calling
 * flipInTo. The items field is the state the adapter reads, and notifyDataSetChanged follows every
 * change to it.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.model.CommunityListResult
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.LoginNavigator
import flipboard.service.MagazineVisibility
import flipboard.util.ImageLoader
import io.reactivex.schedulers.Schedulers
import app.carousel.MagazineTapLogger
import app.rx.EmptySubscriber
import app.R
import app.ui.bindTo
import ui.getActivity
import util.ColorCompat
import utils.ColorFilters

/**
 * remoteId is kept out of both magazine sections and forwarded to the create screens; flipInTo
 * receives the magazine that a row tap resolves to.
 */
class MagazinePickerView(
        private val activity: FlipboardActivity,
        remoteId: String?,
        private val flipInTo: (magazine: Magazine) -> Unit
) {
    /**
     * Declared before contentView because property initializers run in order, and contentView's
     * apply block attaches this adapter.
     */
    private val adapter: ItemAdapter = ItemAdapter()
    /**
     * Read by position in every adapter call, so each change must be followed by
     * notifyDataSetChanged.
     */
    private var items = emptyList<FlipItem>()

    val contentView: RecyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false)
        // The qualifier is required because inside apply a bare adapter resolves to the
        // RecyclerView's own property.
        adapter = this@MagazinePickerView.adapter
    }

    init {
        // Kept mutable because the same instance is later handed to onCommunitiesLoaded. Example:
        // a user with no magazines gets header, create and suggested header plus 3 suggested rows,
        // 6 in all, before any community rows.
        val content = mutableListOf<FlipItem>()

        // My magazines section
        val header = FlipItem.HeaderItem(activity.resources.getString(R.string.magazines))
        content.add(header)

        val createItem = FlipItem.CreateItem(remoteId)
        content.add(createItem)

        // Add a card for each magazine the user curates
        val user = FlipboardManager.instance.user
        val myMagazines = user.allMagazines
                .filter { it.remoteid != remoteId }
        val magazineItems = myMagazines.map { FlipItem.MagazineItem(it) }
        content.addAll(magazineItems)

        // If a user has no magazines, give them a jumping off point of suggested magazines
        if (myMagazines.isEmpty()) {
            val suggestedTitle = activity.getString(R.string.suggested_magazines_to_make)
            content.add(FlipItem.HeaderItem(suggestedTitle))

            val publicVisibility = MagazineVisibility.publicMagazine
            content.add(FlipItem.SuggestedItem(R.string.flip_select_magazine_pick_photos_magazine_title, R.color.suggested_magazine_photos, publicVisibility, remoteId))
            content.add(FlipItem.SuggestedItem(R.string.flip_select_magazine_envy_magazine_title, R.color.suggested_magazine_envy, publicVisibility, remoteId))
            content.add(FlipItem.SuggestedItem(R.string.flip_select_magazine_recommendations_magazine_title, R.color.suggested_magazine_recommendations, publicVisibility, remoteId))
        }

        // Installed before the network request so the local rows show without waiting for it.
        items = content
        adapter.notifyDataSetChanged()

        val communityGroups = FlipboardManager.instance.flapClient.api.getUserCommunityGroups(FlipboardManager.instance.user.userid)
                .subscribeOn(Schedulers.io())
                .bindTo(contentView)
        // Every emitted result is passed to onCommunitiesLoaded along with the content list, so
        // community rows always follow the local rows.
        ColorCompat.getOrError(communityGroups)
                .doOnNext { communityGroupsResult ->
                    onCommunitiesLoaded(content, this, remoteId, communityGroupsResult)
                }
                .subscribe(EmptySubscriber())
    }

    /**
     * This appends to the same list instance that was installed as items, so the community section
     * always lands after the local rows. The picker parameter is this object itself, passed as
     * this.
     */
    private fun onCommunitiesLoaded(flipUIItemList: MutableList<FlipItem>, picker: MagazinePickerView, remoteId: String?, communityGroupsResult: CommunityListResult) {
        val magazines = communityGroupsResult
                .communities
                ?.filter { it.remoteid != remoteId }

        // Catches both a null communities list and one left empty by the filter; either way items
        // and the adapter stay untouched, and magazines is non-null below.
        if (magazines?.isNotEmpty() != true) {
            return
        }

        // The header text is upper-cased with the default locale.
        val sectionHeader = FlipItem.HeaderItem(picker.activity.resources.getString(R.string.profile_metric_groups_plural).toUpperCase())
        flipUIItemList.add(sectionHeader)
        flipUIItemList.addAll(magazines.map { FlipItem.MagazineItem(it) })

        // The list instance is the same one already installed; notifyDataSetChanged is what makes
        // the adapter pick up the appended rows.
        picker.items = flipUIItemList
        picker.adapter.notifyDataSetChanged()
    }

    private class HeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_magazine_header, parent, false)) {
        private val headerTextView: TextView by bind(R.id.header)

        fun bindHeader(header: FlipItem.HeaderItem) {
            headerTextView.text = header.title
        }
    }

    /**
     * The click listener is set once in init and reads remoteId at tap time, so a recycled holder
     * acts on the last row bound to it.
     */
    private class CreateItemViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_magazine_item, parent, false)) {
        private val titleTextView: TextView by bind(R.id.title)
        private val descriptionTextView: TextView by bind(R.id.description)
        private val imageView: ImageView by bind(R.id.icon)
        private var remoteId: String? = null

        init {
            // This activity is used both for the icon and title setup and as the FlipboardActivity
            // passed to openCreateMagazine.
            val context = itemView.getActivity()
            imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.pencil))
            imageView.setColorFilter(ColorFilters.create(context, R.color.gray_dark))
            imageView.setBackgroundResource(R.drawable.solid_white_background)

            titleTextView.text = context.getString(R.string.flip_select_magazine_new_title)
            descriptionTextView.text = context.getString(R.string.flip_select_magazine_new_description)

            itemView.setOnClickListener {
                openCreateMagazine(context)
            }
        }

        private fun openCreateMagazine(activity: FlipboardActivity) {
            // remoteId is the value from the latest bindCreateItem and is null if no bind has
            // happened yet.
            MagazineTapLogger.logCreateTap(remoteId, null, "flip_ui")
            CreateCustomMagazineActivity.start(activity,
                    CreateCustomMagazineActivity.Type.Magazine,
                    false,
                    "flip_ui",
                    2732,
                    remoteId = remoteId)
        }

        fun bindCreateItem(magazineCreateItem: FlipItem.CreateItem) {
            remoteId = magazineCreateItem.remoteId
        }
    }

    /**
     * All rows share the same layout; the description view is hidden, and the label, visibility
     * and remoteId are cached at bind time for the click handler set up in init.
     */
    private class SuggestedMagazineViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_magazine_item, parent, false)) {
        private val titleTextView: TextView by bind(R.id.title)
        private val descriptionTextView: TextView by bind(R.id.description)
        private val imageView: ImageView by bind(R.id.icon)

        private var label: String? = null
        private var visibility: MagazineVisibility? = null
        private var remoteId: String? = null

        init {
            descriptionTextView.visibility = View.GONE
            itemView.setOnClickListener{
                openSuggestedMagazine()
            }
        }

        private fun openSuggestedMagazine() {
            CreateCustomMagazineActivity.start(itemView.getActivity(),
                    CreateCustomMagazineActivity.Type.Magazine,
                    false,
                    "flip_ui",
                    2732,
                    remoteId = remoteId,
                    magazineTitle = label,
                    magazineVisibility = visibility)
        }

        fun bindSuggestedItem(suggestedMagazineCreateItem: FlipItem.SuggestedItem) {
            // colorRes is a color resource (see @ColorRes) and is applied as the icon's
            // background.
            imageView.setBackgroundResource(suggestedMagazineCreateItem.colorRes)

            // The resolved string is both shown as the title and passed on as magazineTitle when
            // the row is tapped.
            label = itemView.context.getString(suggestedMagazineCreateItem.titleRes)
            titleTextView.text = label

            visibility = suggestedMagazineCreateItem.visibility
            remoteId = suggestedMagazineCreateItem.remoteId
        }
    }

    /**
     * Unlike the other holders, this one replaces its click listener on every bind, so the
     * listener captures the magazine of the current row.
     */
    private class MagazineViewHolder(
            parent: ViewGroup,
            private val onMagazineClick: (magazine: Magazine) -> Unit
    ): RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flip_magazine_item, parent, false)) {
        private val titleTextView: TextView by bind(R.id.title)
        private val descriptionTextView: TextView by bind(R.id.description)
        private val backgroundImageView: ImageView by bind(R.id.icon)

        fun bindMagazine(flipUIItem: FlipItem.MagazineItem) {
            val activity = itemView.getActivity()
            val magazine = flipUIItem.magazine

            titleTextView.text = magazine.title
            // The description line shows the magazine's visibility rendered through toString.
            descriptionTextView.text = magazine.magazineVisibility.toString()

            // A placeholder color is set as the view background, beneath whatever image
            // ImageLoader puts into the view.
            backgroundImageView.setBackgroundColor(ColorCompat.getColor(activity, R.color.image_placeholder_background))
            ImageLoader
                    .with(activity)
                    .load(magazine.image)
                    .into(backgroundImageView)

            itemView.setOnClickListener {
                openMagazine(magazine, activity)
            }
        }

        private fun openMagazine(magazine: Magazine, activity: FlipboardActivity) {
            // Check if this is a group magazine user needs to log in for to flip into
            if (magazine.feedType == "community") {
                val user = FlipboardManager.instance.user
                val flipboardAccount = user.getAccount("flipboard")
                // Null when there is no "flipboard" account, in which case the email check is
                // skipped and the flip goes ahead.
                val userService = flipboardAccount?.userService
                if (user.needsLogin) {
                    LoginNavigator.showLogin(activity, "flip")
                    return
                } else if (userService != null && !userService.confirmedEmail) {
                    LoginNavigator.showEmailConfirmation(activity, magazine.remoteid, magazine.title, userService.email, "flip", "flip_ui")
                    return
                }
            }

            onMagazineClick(magazine)
        }
    }

    /**
     * An inner class so it can read the picker's items and flipInTo directly.
     */
    private inner class ItemAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The casts hold because onCreateViewHolder picks the holder from the same type value;
            // if they ever disagreed, the cast would throw a ClassCastException.
            when (holder) {
                is HeaderViewHolder -> holder.bindHeader(items[position] as FlipItem.HeaderItem)
                is CreateItemViewHolder -> holder.bindCreateItem(items[position] as FlipItem.CreateItem)
                is SuggestedMagazineViewHolder -> holder.bindSuggestedItem(items[position] as FlipItem.SuggestedItem)
                is MagazineViewHolder -> holder.bindMagazine(items[position] as FlipItem.MagazineItem)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View types are the type values of the FlipItem subclasses
            return when (viewType) {
                0 -> HeaderViewHolder(parent)
                1 -> CreateItemViewHolder(parent)
                2 -> SuggestedMagazineViewHolder(parent)
                else -> MagazineViewHolder(parent, flipInTo)
            }
        }
    }

    /**
     * The constructor argument is the adapter view type. A new subclass needs its own case in
     * onCreateViewHolder and onBindViewHolder, or it will be given a MagazineViewHolder.
     */
    private sealed class FlipItem(val type: Int) {
        class HeaderItem(val title: String) : FlipItem(0)
        class CreateItem(val remoteId: String?) : FlipItem(1)
        class SuggestedItem(@StringRes val titleRes: Int, @ColorRes val colorRes: Int, val visibility: MagazineVisibility, val remoteId: String?) : FlipItem(2)
        class MagazineItem(val magazine: Magazine) : FlipItem(3)
    }

    companion object
}
