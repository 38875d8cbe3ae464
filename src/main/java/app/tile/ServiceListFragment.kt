/*
 * Builds a vertical layout in code with a title, a "No sections" line and a RecyclerView of the
 * user's sections for one service. The list and the empty line are filled from the user's current
 * sections when the view is created. They are refilled after each successful sync for as long as
 * the root view stays attached. newInstance packs the arguments that onCreateView reads back.
 */
package app.tile

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.carousel.SectionRowsAdapter
import app.content.PageTrackingFragment
import app.ui.bindTo
import app.util.observeOnMain
import flipboard.service.FlipboardManager
import flipboard.service.User

/**
 * The sections the user has from one service (e.g. the feeds of a connected account), under the
 * given title; a tap opens a section, and the one named by the launcher is shown first in view.
 */
class ServiceListFragment : PageTrackingFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val args = arguments ?: Bundle()
        val serviceId = args.getString(ARG_SERVICE_ID)
        // A null service id keeps every section. This is a local function rather than a value so
        // that each sync re-reads the user's current section list.
        fun serviceSections() = FlipboardManager.instance.user.sections.filter { serviceId == null || it.serviceName() == serviceId }
        val sections = serviceSections()
        val density = context.resources.displayMetrics.density
        // The padding is 16 dp in pixels, rounded down; at density 2.0 that is 32 px, and half of
        // it (16 px) goes under the title.
        val padding = (16 * density).toInt()

        val titleView = TextView(context).apply {
            // The title falls back to the service id, and is empty if both are null.
            text = args.getString(ARG_TITLE) ?: serviceId
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            setPadding(padding, padding, padding, padding / 2)
        }
        val emptyView = TextView(context).apply {
            text = "No sections"
            setPadding(padding, padding, padding, padding)
            visibility = if (sections.isEmpty()) View.VISIBLE else View.GONE
        }
        val adapter = SectionRowsAdapter("service_list").apply { show(sections) }
        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        val selectedId = args.getString(ARG_SECTION_LIST_ITEM_ID)
        // With no selected id, or no section matching it, this gives -1 and the list stays at the
        // top. If the third section matches, the list jumps to position 2.
        val selectedIndex = sections.indexOfFirst { selectedId != null && it.matchesId(selectedId) }
        if (selectedIndex >= 0) list.scrollToPosition(selectedIndex)

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleView)
            addView(emptyView)
            // A height of 0 with weight 1 makes the list take all the height left under the title
            // and the empty line.
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        // The user's sections may still be loading from the server: each finished sync shows
        // them as they are then.
        FlipboardManager.instance.user.syncStateBus.events()
                .filter { it == User.Message.SYNC_SUCCEEDED }
                .observeOnMain()
                .bindTo(root)
                .subscribe {
                    // Re-filters the sections as they are after this sync, so sections that arrive
                    // late appear and the empty line hides. The binding to root ends these updates
                    // once the view is detached.
                    val found = serviceSections()
                    emptyView.visibility = if (found.isEmpty()) View.VISIBLE else View.GONE
                    adapter.show(found)
                }
        return root
    }

    companion object {
        const val ARG_ACCOUNT_ID = "key_account_id"
        const val ARG_SERVICE_ID = "key_pagekey"
        const val ARG_TITLE = "key_title"
        const val ARG_SECTION_LIST_ITEM_ID = "key_section_list_item"

        @JvmStatic
        fun newInstance(accountId: String?, serviceId: String?, title: String?, sectionListItemId: String?): ServiceListFragment {
            return ServiceListFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ACCOUNT_ID, accountId)
                    putString(ARG_SERVICE_ID, serviceId)
                    putString(ARG_TITLE, title)
                    putString(ARG_SECTION_LIST_ITEM_ID, sectionListItemId)
                }
            }
        }
    }
}
