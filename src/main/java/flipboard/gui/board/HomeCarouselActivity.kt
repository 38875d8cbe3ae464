package flipboard.gui.board

import android.os.Bundle
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity

/**
 * The main screen.
 */
class HomeCarouselActivity : FlipboardActivity() {

    /** What the main screen's parts share: the shown tab and the section open on home. */
    class Model {
        var currentPage: Int = 0
        var selectedTab: String? = null
        var selectedSectionId: String? = null
    }

    val model = Model()

    override fun getPageName() = "home_carousel"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this))
    }
}
