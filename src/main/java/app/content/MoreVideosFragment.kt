package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager

/**
 * The more-videos screen: the tapped video of a section, then the playable videos after it in
 * that section (a [VideoListView]), each row playing its own video.
 */
class MoreVideosFragment : PageTrackingFragment() {

    private var videoList: VideoListView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val args = requireArguments()
        val sectionId = args.getString(ARG_SECTION_ID)
        // A section the app knows keeps its items; any other is loaded by the list.
        val section = FlipboardManager.instance.sections.getSectionByRemoteId(sectionId)
                ?: FlipboardManager.instance.user.getSectionById(sectionId)
        val itemId = args.getString(ARG_ITEM_ID)
        val item = section.items.flatMap { it.items ?: listOf(it) }.firstOrNull { it.id == itemId }
        return VideoListView(requireActivity() as FlipboardActivity, section, null, args.getString(ARG_NAV_FROM) ?: "layout", item)
                .also { videoList = it }.recyclerView
    }

    override fun onStart() {
        super.onStart()
        videoList?.subscribe()
    }

    override fun onStop() {
        videoList?.unsubscribe()
        super.onStop()
    }

    companion object {
        private const val ARG_SECTION_ID = "extra_section_id"
        private const val ARG_ITEM_ID = "extra_item_id"
        private const val ARG_NAV_FROM = "extra_nav_from"

        @JvmStatic
        fun newInstance(sectionId: String, itemId: String?, navFrom: String): MoreVideosFragment = MoreVideosFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_SECTION_ID, sectionId)
                putString(ARG_ITEM_ID, itemId)
                putString(ARG_NAV_FROM, navFrom)
            }
        }
    }
}
