/*
 * Builds a five-tab bottom navigation screen: each page pairs a presenter's view, placed in a
 * ViewFlipper, with an icon item in the bottom bar. A page's map key is both its tab index and its
 * flipper child index. Tab taps, back presses and selectPage calls all go through switchPage,
 * which moves the highlight, stores the index in the shared model and flips the displayed child.
 * The fourth tab is either the TV page or the notifications page depending on tvEnabled, and the
 * notification dot moves with that choice.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ui.ThanksHelper
import notifications.NotificationsPresenter
import app.carousel.ContentGuideView
import app.R
import search.SearchPresenter
import toc.TocPresenter
import tv.TvPresenter

class BottomNavController(activity: FlipboardActivity,
                          private val model: HomeCarouselActivity.Model,
                          homeCarouselPresenter: HomeCarouselView,
                          savedInstanceState: Bundle?) {
    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.bottom_nav_ui, null)
    private val viewFlipper: ViewFlipper = contentView.findViewById(R.id.bottom_nav_ui_view_flipper)
    private val bottomNavBar: ViewGroup = contentView.findViewById(R.id.bottom_nav_ui_bottom_nav)

    private val tocPresenter = TocPresenter(activity, model, true)
    private val searchPresenter = SearchPresenter(activity, viewFlipper, savedInstanceState)
    /**
     * Lazy, so the notifications presenter is only created when first read; with tvEnabled its
     * page is left out of the map and refreshNotifications skips it.
     */
    private val notificationsPresenter by lazy { NotificationsPresenter(activity) }
    private val tvPresenter by lazy { TvPresenter(activity) }
    private val profilePresenter = ContentGuideView(activity)

    private val homePage = PageEntry("home", homeCarouselPresenter, BottomNavItemHolder(activity, bottomNavBar, R.drawable.bottom_nav_home, R.string.tab_home))
    private val tocPage = PageEntry("toc", tocPresenter, BottomNavItemHolder(activity, bottomNavBar, R.drawable.bottom_nav_toc, R.string.tab_toc))
    private val searchPage = PageEntry("search", searchPresenter, BottomNavItemHolder(activity, bottomNavBar, R.drawable.bottom_nav_search, R.string.tab_search))
    private val notificationsPage by lazy {
        PageEntry("notifications", notificationsPresenter, BottomNavItemHolder(activity, bottomNavBar, R.drawable.bottom_nav_notifications, R.string.tab_notifications))
    }
    private val tvPage by lazy {
        PageEntry("flipboard_tv_home", tvPresenter, BottomNavItemHolder(activity, bottomNavBar, R.drawable.bottom_nav_tv, R.string.tab_tv))
    }
    private val profilePage = PageEntry("profile", profilePresenter, BottomNavItemHolder(activity, bottomNavBar, R.drawable.bottom_nav_profile, R.string.tab_profile))

    private val tvEnabled = ThanksHelper.isThanksEnabled
    /**
     * Keys 0 to 4 in insertion order; init adds flipper children in the same order. Only one of
     * tvPage and notificationsPage is read here, so the other lazy page is not built.
     */
    private val pages: Map<Int, PageEntry> = mapOf(
            0 to homePage,
            1 to tocPage,
            2 to searchPage,
            3 to if (tvEnabled) tvPage else notificationsPage,
            4 to profilePage)

    private var currentPage: PageEntry = pages.values.first()

    init {
        for ((pageIndex, page) in pages.entries) {
            viewFlipper.addView(page.presenter.view)
            page.bottomNavViewHolder.itemView.setOnClickListener { onTabClick(page, pageIndex, it) }
            bottomNavBar.addView(page.bottomNavViewHolder.itemView)
        }
        // Switch to the current page initially
        val pageIndex = model.currentPage
        val page = pages[pageIndex] ?: throw IllegalArgumentException("Invalid page index: $pageIndex")
        // force is needed because currentPage starts as homePage: with model.currentPage 0 an
        // unforced call would only resume the home presenter and never mark its tab active.
        switchPage(pageIndex, page, true)
        NotificationsBinder.bindNotificationCount(activity, this::onNotificationsCountChanged)
    }

    fun onSaveInstanceState(outState: Bundle) = searchPresenter.onSaveInstanceState(outState)

    private fun onTabClick(page: PageEntry, pageIndex: Int, view: View) {
        // Only a move to another tab is logged, with method set to the target key and nav_from to
        // the tab being left; re-tapping the current tab still reaches switchPage, which then
        // resumes that presenter.
        if (page != currentPage) {
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).apply {
                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.home_tab)
                set(UsageEvent.CommonEventData.method, page.pageKey)
                set(UsageEvent.CommonEventData.nav_from, currentPage.pageKey)
                submit(true)
            }
        }
        switchPage(pageIndex, page)
    }

    /**
     * 刷新通知页，只在通知页是独立 Tab 时。
     */
    fun refreshNotifications() {
        // Checking tvEnabled first also keeps the lazy notifications presenter from being created
        // when it has no tab.
        if (!tvEnabled) {
            notificationsPresenter.refresh()
        }
    }

    private fun resumePresenter(page: PageEntry, args: Bundle?) {
        // Runs when the visible tab is selected again; the home view gets its back-press handling,
        // and a presenter matching none of these branches gets no call.
        when (val presenter = page.presenter) {
            is HomeCarouselView -> presenter.onBackPressed()
            is TocPresenter -> presenter.onResume()
            is SearchPresenter -> presenter.onResume(args)
            is NotificationsPresenter -> presenter.onResume()
            is ContentGuideView -> presenter.onResume()
        }
    }

    private fun onNotificationsCountChanged(count: Int) {
        // With tvEnabled, index 3 is the TV tab, so the dot goes on index 4, the profile tab;
        // otherwise it goes on the notifications tab at 3. A count of 0 or less hides it.
        val pageIndex = if (tvEnabled) 4 else 3
        pages[pageIndex]?.bottomNavViewHolder?.setDotVisible(count > 0)
    }

    fun selectPage(pageIndex: Int, args: Bundle?, pageName: String?) {
        // An index not in the map is ignored.
        pages[pageIndex]?.let { switchPage(pageIndex, it, args = args, pageName = pageName) }
    }

    private fun switchPage(pageIndex: Int,
                           page: PageEntry,
                           force: Boolean = false,
                           args: Bundle? = null,
                           pageName: String? = null) {
        // PageEntry has no equals override, so this compares identity.
        if (force || page != currentPage) {
            currentPage.bottomNavViewHolder.setActive(false)
            if (!force) {
                // The page being left is refreshed on every unforced switch; the first forced
                // switch in init skips this.
                currentPage.presenter.refresh()
            }
            currentPage = page
            model.currentPage = pageIndex
            page.bottomNavViewHolder.setActive(true)
            // Tab taps pass no args and the source name bottom_nav; selectPage can supply both.
            page.presenter.restoreState(args, pageName ?: "bottom_nav")

            // Works because child n of the flipper is the page with key n.
            viewFlipper.displayedChild = pageIndex
        } else {
            resumePresenter(page, args)
        }
    }

    fun getCurrentSection(): Section? {
        val presenter = currentPage.presenter
        if (presenter is HomeCarouselView) {
            return presenter.getCurrentSection()
        }
        return null
    }

    fun getCurrentPageUsageName(): String {
        // The home page reports its current section id, or unknown when that id is null; any
        // presenter matching no branch also yields unknown.
        return when (currentPage.presenter) {
            is HomeCarouselView -> (currentPage.presenter as HomeCarouselView).currentSectionId ?: "bottom_nav_page_unknown"
            is TocPresenter -> "bottom_nav_page_toc"
            is SearchPresenter -> "bottom_nav_page_search"
            is NotificationsPresenter -> "bottom_nav_page_notifications"
            is ContentGuideView -> "bottom_nav_page_profile"
            else -> "bottom_nav_page_unknown"
        }
    }

    fun getCurrentFeedItems(): List<FeedItem>? {
        val presenter = currentPage.presenter
        if (presenter is HomeCarouselView) {
            return presenter.feedItems
        }
        return null
    }

    fun onBackPressed(): Boolean {
        val presenter = currentPage.presenter
        // Returns whether the press was consumed: the home view decides, while any other tab
        // always consumes it by switching to the home tab at index 0.
        return if (presenter is HomeCarouselView) {
            presenter.onBackPressed()
        } else {
            pages[0]?.let { switchPage(0, it) }
            true
        }
    }

    val view: View
        get() = contentView

    /**
     * 尝试显示引导框
     */
    fun tryShowEducation(tryShowEdu: (View) -> Boolean): Boolean {
        return tryShowEdu(profilePage.bottomNavViewHolder.itemView)
    }

    companion object

    private class PageEntry(val pageKey: String, val presenter: ContentHolder, val bottomNavViewHolder: BottomNavItemHolder)

    /**
     * R.layout.bottom_nav_view 的包装类
     */
    class BottomNavItemHolder(context: Context, parent: ViewGroup, icon: Int, description: Int) {
        val itemView: View
        private val iconView: ImageView
        private val dotView: View
        private val bottomLineView: View

        init {
            // attachToRoot is false, so the item gets the bar's layout params but is added to the
            // bar only in the controller's init.
            itemView = LayoutInflater.from(context).inflate(R.layout.bottom_nav_view, parent, false)
            iconView = itemView.findViewById(R.id.bottom_nav_view_icon)
            dotView = itemView.findViewById(R.id.bottom_nav_view_dot)
            bottomLineView = itemView.findViewById(R.id.bottom_nav_view_bottom_line)
            iconView.setImageResource(icon)
            // Same alpha as setActive(false), so every tab starts unselected until switchPage
            // activates one.
            iconView.alpha = 0.32f
            iconView.contentDescription = context.getString(description)
        }

        fun setActive(active: Boolean) {
            iconView.isSelected = active
            iconView.alpha = if (active) 1f else 0.32f
            // INVISIBLE keeps the underline's space, so items do not shift when the active tab
            // changes; the dot in setDotVisible uses GONE instead.
            bottomLineView.visibility = if (active) View.VISIBLE else View.INVISIBLE
        }

        fun setDotVisible(visible: Boolean) {
            dotView.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
