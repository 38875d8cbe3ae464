/*
 * Hosts a ContentGuideView as this fragment's view: it is built with the activity in onCreateView,
 * told of each resume, and released when the view is destroyed.
 */
package app.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.carousel.ContentGuideView
import flipboard.activities.FlipboardActivity

/**
 * The profile screen's content: the user's content guide (the sections they follow), shown by a
 * ContentGuideView.
 */
class ContentGuideFragment : PageTrackingFragment() {

    private var contentGuide: ContentGuideView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The cast throws if the host activity is not a FlipboardActivity.
        val guide = ContentGuideView(requireActivity() as FlipboardActivity)
        contentGuide = guide
        return guide.view
    }

    override fun onResume() {
        super.onResume()
        contentGuide?.onResume()
    }

    override fun onDestroyView() {
        // Cleared so the fragment holds no guide between its views.
        contentGuide = null
        super.onDestroyView()
    }
}
