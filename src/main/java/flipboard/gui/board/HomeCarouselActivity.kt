package flipboard.gui.board

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import app.ui.FirstLaunchHelper
import app.ui.SectionModel
import flipboard.activities.FlipboardActivity
import flipboard.app.GdprManager
import flipboard.gui.BottomNavController
import flipboard.gui.HomeCarouselView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ProfileNavigator
import push.PushNotificationHandler

/**
 * The main screen: the bottom navigation with its five tabs, home showing the carousel of the
 * user's favourite sections.
 */
class HomeCarouselActivity : FlipboardActivity() {

    /** What the main screen's parts share: the shown tab, the section open on home, and the pages' usage tracking. */
    class Model : SectionModel {
        var currentPage: Int = 0
        var selectedTab: String? = null
        var selectedSectionId: String? = null
        override val sections: MutableList<Section> = mutableListOf()
        override val usageTrackers: MutableMap<Section, SectionViewUsageTracker> = mutableMapOf()
        override val pauseOnHide: MutableMap<Section, Boolean> = mutableMapOf()
        override val navFrom: String = "home_carousel"
    }

    val model = Model()
    private lateinit var homeCarouselView: HomeCarouselView
    private lateinit var bottomNavController: BottomNavController

    override fun getPageName() = "home_carousel"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            model.currentPage = it.getInt(KEY_PAGE)
            // The carousel's selection is restored under the same age limit as its own saved state.
            val age = SystemClock.elapsedRealtime() - it.getLong(KEY_SAVED_AT)
            if (age < AppSettings.getConfig().maxStateRestoreAgeSeconds * 1000) {
                model.selectedTab = it.getString(KEY_TAB)
                model.selectedSectionId = it.getString(KEY_SECTION)
            }
        }
        homeCarouselView = HomeCarouselView(this, model, savedInstanceState)
        bottomNavController = BottomNavController(this, model, homeCarouselView, savedInstanceState)
        setContentView(bottomNavController.view)
        // Sheets and dialogs registered later are asked first.
        addOnBackPressedListener { bottomNavController.onBackPressed() }
        // On a new start: the no-network dialog when offline, else the start-up dialogs (invite,
        // smart link) and the device check.
        if (savedInstanceState == null && !FirstLaunchHelper.showNoNetworkDialog(this)) {
            FirstLaunchHelper.showStartupDialogs(this)
        }
        // A tapped push's link opens over the main screen.
        if (savedInstanceState == null) {
            intent.getStringExtra(PushNotificationHandler.EXTRA_URL)?.let { ProfileNavigator.openUrl(this, null, it, "push") }
        }
    }

    override fun onResume() {
        super.onResume()
        homeCarouselView.invokePendingAction()
        // Whether consent is asked depends on the server's configuration (a consent region), so
        // it is asked once that is loaded, if this screen is still in front.
        AppSettings.whenLoaded { if (isActive) GdprManager.tryGetGdprConsentData(this) }
        // The unread count on the notifications tab is read again on each return to this screen.
        FlipboardManager.instance.user.refreshNotificationCount()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_PAGE, model.currentPage)
        outState.putString(KEY_TAB, model.selectedTab)
        outState.putString(KEY_SECTION, model.selectedSectionId)
        outState.putLong(KEY_SAVED_AT, SystemClock.elapsedRealtime())
        homeCarouselView.onSaveInstanceState(outState)
        bottomNavController.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselView.onActivityResult(requestCode, resultCode, data)
    }

    private companion object {
        const val KEY_PAGE = "model_current_page"
        const val KEY_TAB = "model_selected_tab"
        const val KEY_SECTION = "model_selected_section_id"
        const val KEY_SAVED_AT = "model_saved_at"
    }
}
