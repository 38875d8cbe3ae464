/*
 * Builds every view in code and keeps one list of contributors that the adapter reads by position.
 * createView fills that list from what the section already holds, then listens for load successes
 * of the same section, and only after that asks the section to fetch its contributors, so the
 * result of that fetch can reach the list. Each refill goes through showMembers, which replaces
 * the whole list and redraws every row.
 */
package members

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.bindTo
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionNavigator
import flipboard.model.Commentary
import flipboard.service.Section
import flipboard.util.ImageLoader
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The bottom sheet listing the members (contributors) of a magazine: each with picture and
 * name, opening their profile on a tap. The list is filled as the section's contributors load.
 */
class MembersSheet(private val activity: FlipboardActivity, private val section: Section) {

    /**
     * Backing list of the adapter; only showMembers changes it, and it swaps the whole content.
     */
    private val members = mutableListOf<Commentary>()
    private val adapter = MembersAdapter()

    fun createView(): View {
        val padding = dp(16)
        val title = TextView(activity).apply {
            text = section.getTitle()
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            setPadding(padding, padding, padding, padding / 2)
        }
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            adapter = this@MembersSheet.adapter
        }
        val view = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // The contributors the section has now, then again each time they finish loading.
        showMembers(section.getContributors())
        // Events from other sections are dropped by isSameSection; an error ends this subscription
        // and leaves the list as it was.
        Section.getEventBus().events()
                .filter { it is Section.SectionLoadResult.SectionLoadSuccess && it.getSection().isSameSection(section) }
                .observeOn(AndroidSchedulers.mainThread())
                .bindTo(view)
                .subscribe({ showMembers(section.getContributors()) }, { })
        section.fetchContributors()
        return view
    }

    /**
     * A null list shows an empty sheet; duplicate contributors are kept, one row each.
     */
    private fun showMembers(contributors: List<Commentary>?) {
        members.clear()
        contributors?.let { members.addAll(it) }
        adapter.notifyDataSetChanged()
    }

    /**
     * Turns dp into pixels, rounded to the nearest: 16 at density 2.0 gives 32.5, cut to 32; at
     * density 1.5 it gives 24.5, cut to 24.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    private inner class MembersAdapter : RecyclerView.Adapter<MemberViewHolder>() {
        override fun getItemCount() = members.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MemberViewHolder(parent)

        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) = holder.bind(members[position])
    }

    /**
     * Each row is a horizontal layout built here and passed up to ViewHolder, so it exists before
     * init adds the picture and the name to it.
     */
    private inner class MemberViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LinearLayout(parent.context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = dp(16)
        setPadding(padding, padding / 2, padding, padding / 2)
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }) {
        private val avatar = ImageView(parent.context)
        private val name = TextView(parent.context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(dp(12), 0, 0, 0)
        }

        init {
            (itemView as LinearLayout).apply {
                // The 40 dp square picture comes first; the name takes the remaining width through
                // its weight of 1.
                addView(avatar, LinearLayout.LayoutParams(dp(40), dp(40)))
                addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        }

        fun bind(member: Commentary) {
            // Falls back to the username when there is no display name; if both are null the row
            // shows no name.
            name.text = member.authorDisplayName ?: member.authorUsername
            // A recycled row still shows the picture of its last member, so the picture is cleared
            // before the new one loads.
            avatar.setImageDrawable(null)
            ImageLoader.with(activity).load(member.authorImage).avatarStyle().into(avatar)
            // Only the first of the member's section links is opened; with none, a tap does
            // nothing. Each bind replaces the row's earlier listener.
            val profileLink = member.sectionLinks?.firstOrNull()
            itemView.setOnClickListener {
                profileLink?.let { SectionNavigator.forLink(it).open(activity, "members_sheet") }
            }
        }
    }
}
