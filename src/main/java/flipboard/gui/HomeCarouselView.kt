/*
 * Shows the home screen as a horizontally paged carousel of the user's home sections, with a
 * board-creation page at the last index and a header whose edit button fades out as the page
 * scrolls. Sections are loaded on an IO thread from TopicRegistry and applied on the main thread,
 * and they are loaded again whenever the registry reports SectionsChanged. The starting page comes
 * from a recent saved bundle or from the model's stored tab. During onboarding step 2 paging is
 * locked. Creating a board then runs a chain: create, follow, reload, scroll to the new section,
 * an optional topic picker, and finally a dialog that unlocks paging.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.carousel.showFavoritesFullAlert
import app.carousel.HomeCarouselAdapter
import app.carousel.HomeReorderSheet
import app.carousel.SectionFetcher
import app.carousel.TopicPickerSheet
import dialogs.AlertDialogFragment
import dialogs.ProgressDialogFragment
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.section.SectionActions
import flipboard.io.IoResult
import flipboard.io.TopicRegistry
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.AppSettings
import flipboard.service.BoardRefreshEvent
import flipboard.service.FavoritesFullException
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserService
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInUtil
import app.ui.ContextUtils
import app.ui.FirstLaunchHelper
import helpers.OnboardingState
import app.rx.EmptySubscriber
import app.R
import io.reactivex.Observable
import io.reactivex.ObservableSource
import usage.UsageFactory
import util.AppStateHelper
import util.ColorCompat

/**
 * Holds the carousel's pager, adapter and header, and coordinates onboarding lock state, board
 * creation and restore of the selected page across activity recreation.
 */
class HomeCarouselView(
        private val activity: FlipboardActivity,
        model: HomeCarouselActivity.Model,
        bundle: Bundle?
) : ContentHolder {

    private val viewPager: HomeCarouselViewPager
    private val titleSlider: SlidingTitleLayout
    private val headerWrapper: View
    internal val adapter: HomeCarouselAdapter
    private val editHomeButton: View
    /**
     * Work to replay after a login started from createBoardFor. It is run and cleared by
     * invokePendingAction.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * True while onboarding keeps paging disabled. It is changed only through setScrollLocked so
     * the flag and the pager stay in step.
     */
    private var scrollLocked: Boolean = false
    private var initialScrollDone = false
    /**
     * Set once a new board has been followed and read by the next SectionsChanged reload, which
     * scrolls to that board.
     */
    private var newlyAddedSection: NewlyAddedSection? = null
    /**
     * Stays false until the first load finishes, so page changes made while restoring do not
     * overwrite the model's stored tab.
     */
    private var sectionsLoaded = false
    private var resumePending = false
    /**
     * Guards restoreState and refresh so that the enter analytics and adapter selection change
     * only once per entry and exit.
     */
    private var entered = false

    @SuppressLint("InflateParams")
    private val rootView: View
    override val view: View
        get() = rootView

    val feedItems: List<FeedItem>
        get() = adapter.currentFeedItems.orEmpty()

    val currentSectionId: String?
        get() = adapter.getPageTrackingName(viewPager.currentItem)

    fun getCurrentSection(): Section? = adapter.getSectionAt(viewPager.currentItem)

    /**
     * Returns true when the back press is consumed: first by resetting a page that has moved away
     * from its resumable position, otherwise by jumping back to page 0. While scroll is locked it
     * never consumes the press.
     */
    fun onBackPressed(): Boolean {
        if (!scrollLocked) {
            val pageContent = adapter.currentPosition.let { adapter.getPageContent(it) }
            if (pageContent != null && !pageContent.isReadyToResume()) {
                pageContent.resetPosition()
                return true
            }
            if (viewPager.currentItem != 0) {
                viewPager.currentItem = 0
                return true
            }
        }
        return false
    }

    /**
     * Handles only request code 1338 with RESULT_OK and non-null data. requireNotNull throws if
     * the result has no magazine_id extra.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1338 && resultCode == Activity.RESULT_OK && data != null) {
            val magazineId = requireNotNull(data.getStringExtra("magazine_id"))
            val createdInForeground = data.getBooleanExtra("add_to_home", false)
            val wasGroup = data.getBooleanExtra("magazine_was_group", false)
            // Jumps to the last page without animation first, so the delayed move to the new
            // magazine's index is shown as a visible scroll.
            if (createdInForeground) {
                viewPager.setCurrentItem(adapter.lastIndex, false)
                viewPager.setCurrentItemWithDelay(adapter.indexOfSection(magazineId), 1500)
            }
            if (wasGroup) {
                // Returns silently if the user's magazines hold no entry with this remote id.
                val magazine = FlipboardManager.instance.user.magazines.firstOrNull { it.remoteid == magazineId } ?: return
                SectionFetcher.handleGroupMagazine(magazine, activity, null, "magazine_create")
            }
        }
    }

    /**
     * Clears the action after running it, so one successful login replays the board creation at
     * most once.
     */
    fun invokePendingAction() {
        pendingAction?.invoke()
        pendingAction = null
    }

    /**
     * The timestamp uses elapsedRealtime so init can compare it with the same clock and throw away
     * state that is too old.
     */
    fun onSaveInstanceState(outState: Bundle) {
        val currentSectionId = getCurrentSection()?.remoteId
        outState.putString("saved_section_id", currentSectionId)
        outState.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())
        val currentPosition = adapter.currentPosition
        val pageContent = adapter.getPageContent(currentPosition)
        // The page's presenter state and page index are saved only when its content is away from
        // its resumable position. Otherwise nothing extra is restored.
        if (pageContent != null && !pageContent.isReadyToResume()) {
            outState.putBundle("section_presenter", pageContent.getSavedState())
            outState.putInt("section_presenter_page", currentPosition)
        }
    }

    /**
     * Picks the section to select after the first load. For the "section" tab it uses the model's
     * id, which may be null and then leaves the pager where it is. For "create_board" it moves to
     * the last page now and passes null. Otherwise it uses the saved id, or falls back to the
     * cover stories section.
     */
    private fun selectInitialSection(model : HomeCarouselActivity.Model, savedSectionId: String?) {
        val lastSelectedTab = model.selectedTab
        val initialSection: String? = if (lastSelectedTab == "section") {
            model.selectedSectionId
        } else if (lastSelectedTab == "create_board") {
            viewPager.setCurrentItem(adapter.lastIndex, false)
            null
        } else {
            savedSectionId ?: "auth/flipboard/coverstories"
        }
        loadSections(initialSection)
    }

    /**
     * Remembers which board to scroll to after a reload, and whether the topic picker should open
     * for it.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    init {
        val savedSectionId: String?
        var initialPresenterState: Pair<Int, Bundle>? = null

        /**
         * Saved state is used only if it is younger than the configured age. The config value is
         * in seconds and is multiplied by 1000 to compare with elapsed milliseconds. For example,
         * with 600 seconds the limit is 600000 ms, so a bundle saved 700000 ms earlier is ignored.
         */
        if (bundle != null) {
            val timestamp = bundle.getLong("saved_section_id_timestamp")
            val delta = SystemClock.elapsedRealtime() - timestamp
            val maxStateRestoreAge = AppSettings.getConfig().maxStateRestoreAgeSeconds * 1000
            if (delta < maxStateRestoreAge) {
                savedSectionId = bundle.getString("saved_section_id")
                val presenterBundle = bundle.getBundle("section_presenter")
                if (presenterBundle != null) {
                    val page = bundle.getInt("section_presenter_page")
                    initialPresenterState = Pair(page, presenterBundle)
                }
            } else {
                savedSectionId = null
            }
        } else {
            savedSectionId = null
        }

        /**
         * Inflates with no parent. The view is attached later by whatever shows this
         * ContentHolder.
         */
        rootView = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)

        viewPager= rootView.findViewById(R.id.home_carousel_viewpager)
        headerWrapper = rootView.findViewById(R.id.home_carousel_header_wrapper)
        titleSlider = rootView.findViewById(R.id.home_carousel_title_slider)
        editHomeButton = rootView.findViewById(R.id.home_carousel_header_edit_home)

        //adapter
        var bringHeaderWrapperToFrontOnPageScroll = true
        /**
         * The adapter receives three callbacks: scroll position for the header fade, board
         * creation (null topics are dropped) and an edge flag. The edge flag swaps which of header
         * and pager is drawn on top.
         */
        adapter = HomeCarouselAdapter(
                activity,
                model,
                viewPager,
                titleSlider,
                ::onScrollPositionChanged,
                { it?.let(::createBoardFor) },
                { isAtEdge ->
                    if (!isAtEdge && !bringHeaderWrapperToFrontOnPageScroll) {
                        headerWrapper.bringToFront()
                        bringHeaderWrapperToFrontOnPageScroll = true
                    } else if (isAtEdge && bringHeaderWrapperToFrontOnPageScroll) {
                        viewPager.bringToFront()
                        bringHeaderWrapperToFrontOnPageScroll = false
                    } })
        /**
         * Registered before the adapter is attached to the pager, so the page that is first
         * created can pick up the restored presenter state.
         */
        adapter.setPendingRestore(initialPresenterState)
        viewPager.adapter = adapter
        viewPager.pageMargin = activity.resources.getDimensionPixelOffset(R.dimen.home_carousel_page_margin)
        viewPager.setPageMarginDrawable(ColorDrawable(ColorCompat.getThemeColor(activity, R.attr.pageMarginColor)))

        //header
        editHomeButton.setOnClickListener { onEditHomeClicked() }

        /**
         * Posted so the first load and any setCurrentItem call run after construction finishes and
         * the view is queued on the UI thread.
         */
        rootView.post { selectInitialSection(model, savedSectionId) }

        SectionActions.setUpContentView(activity, rootView)

        /**
         * The subscription is tied to the activity lifecycle, so section-change reloads stop when
         * the activity goes away.
         */
        ContextUtils.bindToLifecycle(TopicRegistry.updateBus.events(), activity)
                .subscribe { onSectionUpdatesReceived(it) }

        /**
         * Onboarding step 2 starts in locked mode; setScrollLocked(true) locks paging.
         */
        if (OnboardingState.getStep() == 2) {
            setScrollLocked(true)
        }

        // Refresh topics if the last refresh was more than 15 minutes ago
        val now = SystemClock.elapsedRealtime()
        /**
         * lastRefreshMillis is shared by every instance through the companion. 900000 ms is 15
         * minutes. Topics are refreshed only for an initialized user, and the time is stamped only
         * when a refresh starts.
         */
        if (now - lastRefreshMillis > 900000 && FlipboardManager.instance.user.isInitialized) {
            TopicRegistry.updateTopics()
            lastRefreshMillis = now
        }

        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {

            // Starts at 0 to match the pager's initial page, so the first real selection hides
            // page 0's content.
            var selectedPage = 0

            override fun onPageSelected(position: Int) {
                // Re-selecting the same page does nothing, so shown flags are not toggled twice.
                if (selectedPage != position) {
                    // Hides the old page's content and shows the new page's content only if the
                    // activity is in the foreground.
                    adapter.getPageContent(selectedPage)?.setShown(false, false)
                    adapter.getPageContent(position)?.setShown(activity.isInForeground, false)
                    selectedPage = position

                    if (position == 0) {
                        // Reaching page 0 during onboarding step 1 moves onboarding to step 3.
                        if (OnboardingState.getStep() == 1) {
                            OnboardingState.setStep(3)
                        }
                    } else if (position == adapter.lastIndex) { // create section tab
                        val sectionPresenter = adapter.creatorPageView
                        sectionPresenter?.onSelected()
                    }

                    if (sectionsLoaded) {
                        // Persist the selected tab
                        if (position == adapter.lastIndex) {
                            model.selectedTab = "create_board"
                            model.selectedSectionId = null
                        } else {
                            model.selectedTab = "section"
                            model.selectedSectionId = if (position == 0) null else adapter.getSectionAt(position)?.remoteId
                        }
                    }
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

            override fun onPageScrollStateChanged(state: Int) { }
        })

        /**
         * Only app state events for this same activity instance are forwarded. doOnNext does the
         * work, so the empty subscribe only keeps the chain active for the lifecycle.
         */
        val subscription = AppStateHelper.events
                .filter { it.activity === activity }
                .doOnNext { onAppStateChanged(it) }
        ContextUtils.bindToLifecycle(subscription, activity)
                .subscribe()
    }

    private fun onEditHomeClicked() {
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "edit_home")
                .submit()

        HomeReorderSheet(activity, UsageEvent.MethodEventData.home_carousel).show()
    }

    /**
     * The button's alpha is one minus the position clamped into 0..0.8. For example, position 0.5
     * gives alpha 0.5. At 0.8 or more the button is hidden, so it never shows at its minimum alpha
     * of 0.2.
     */
    private fun onScrollPositionChanged(position: Float) {
        val threshold = .8f
        editHomeButton.alpha = 1 - ColorCompat.clamp(position, 0f, threshold)
        editHomeButton.visibility = if (position >= threshold) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Loads on IO and delivers on the main thread. onComplete runs only on success, while
     * doFinally runs after either success or error.
     */
    private fun loadSections(selectedSectionId: String? = null, onComplete: (() -> Unit)? = null) {
        ColorCompat.observeOnMain(ColorCompat.subscribeOnIo(TopicRegistry.loadHomeSections()))
                .doOnNext { onSectionsLoaded(selectedSectionId, onComplete, it) }
                .doOnError { logLoadError(it) }
                .doFinally { scrollToRestoredSection() }
                .subscribe(EmptySubscriber())
    }

    /**
     * Runs once, and only in locked onboarding mode. It resets to page 0 and then moves on a delay
     * to the creation page, so the user sees the carousel scroll to it.
     */
    private fun scrollToRestoredSection() {
        if (scrollLocked && !initialScrollDone) {
            initialScrollDone = true

            //go to beginning then scroll to topics page
            viewPager.setCurrentItem(0, false)
            viewPager.setCurrentItemWithDelay(adapter.lastIndex, 1500, 1000)
        }
    }

    /**
     * Other update events are ignored. After a reload, any board that was just followed is brought
     * into view.
     */
    private fun onSectionUpdatesReceived(updateEvent: TopicRegistry.UpdateEvent) {
        if (updateEvent is TopicRegistry.UpdateEvent.SectionsChanged) {
            loadSections {
                showNewlyAddedSection()
            }
        }
    }

    /**
     * The old position is read before setFavorites replaces the adapter's sections, because
     * indexes can shift afterwards.
     */
    private fun onSectionsLoaded(selectedSectionId: String?, onComplete: (() -> Unit)?, result: IoResult) {
        val newSections = result.sections
        val lastPageSelected = adapter.currentPosition == adapter.lastIndex
        val currentSection = adapter.getSectionAt(adapter.currentPosition)

        adapter.setFavorites(newSections)
        sectionsLoaded = true

        // Priority order: an explicit id that is found; else keep the creation page if it was
        // showing; else follow the previously shown section to its new index.
        if (selectedSectionId != null) {
            val selectedIndex = adapter.indexOfSection(selectedSectionId)
            if (selectedIndex != PagerAdapter.POSITION_NONE) {
                viewPager.setCurrentItem(selectedIndex, false)
            }
        } else if (lastPageSelected) {
            // if last page was selected, keep last page selected after refresh
            viewPager.setCurrentItem(adapter.lastIndex, false)
        } else if (currentSection != null) {
            val sectionPosition = adapter.indexOfSection(currentSection.remoteId, false)
            // Only indexes inside the loaded sections are accepted. This excludes the creation
            // page and the not-found result.
            if (sectionPosition in 0 until newSections.size) {
                viewPager.setCurrentItem(sectionPosition, false)
            }
        }
        onComplete?.invoke()
    }

    private fun logLoadError(error: Throwable) {
        error.printStackTrace()
    }

    private fun setScrollLocked(locked: Boolean) {
        scrollLocked = locked
        viewPager.setScrollEnabled(!locked)
    }

    /**
     * Reads and clears the pending board first, so a later reload does not scroll to it again.
     */
    private fun showNewlyAddedSection() {
        newlyAddedSection?.run {
            val sectionId = remoteId
            val personalize = canPersonalize
            newlyAddedSection = null

            // Moves to the last page first, so the delayed move to the new board is seen as a
            // scroll back across the carousel.
            viewPager.setCurrentItem(adapter.lastIndex, false)
            viewPager.setCurrentItemWithDelay(
                    adapter.indexOfSection(sectionId), 1500
            ) {
                val section = adapter.getSectionAt(viewPager.currentItem)
                // Personalizable boards open the topic picker before the add-magazine prompt.
                // Other boards push any unsynced changes in the background, then show the prompt.
                if (personalize && section != null) {
                    section.isPersonalizing = true
                    TopicPickerSheet
                            .show(
                                    activity, section, UsageEvent.MethodEventData.cover,
                                    "find_your_passion"
                            ) {
                                showAddMagazineDialog()
                            }
                } else {
                    if (section != null && section.hasPendingChanges) {
                        ColorCompat.subscribeOnIo(FlipboardManager.instance.flapClient.syncSection(section))
                                .subscribe(EmptySubscriber())
                    }
                    showAddMagazineDialog()
                }
            }
        }
    }

    /**
     * Does nothing unless paging is locked, so the prompt appears only during onboarding. Every
     * way of closing it unlocks paging, including cancel. The secondary action also scrolls back
     * to page 0.
     */
    fun showAddMagazineDialog(delay: Long = 0) {
        if (!scrollLocked) return
        viewPager.setCurrentItemWithDelay(adapter.lastIndex, 1500, delay) {
            val disableLockedMode = {
                setScrollLocked(false)
            }

            UsageFactory.logPromptShown(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)

            val dialog = AlertDialogBuilder
                    .createFromResource(activity, R.string.add_another_magazine_title, R.string.add_another_magazine_message, false)
            dialog.setOnCancel(disableLockedMode)
            dialog.setPrimaryAction(R.string.add_another_magazine_button) {
                UsageFactory.logPromptAccepted(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                disableLockedMode()
            }
            dialog.setSecondaryAction(R.string.cancel_button) {
                disableLockedMode()
                viewPager.setCurrentItemWithDelay(0, 1500)
            }
            dialog.show()
        }
    }

    //
    // Topic Selection and Section creation
    //
    private fun createBoardFor(boardTopicInfo: TopicInfo) {
        // Anonymous users are asked to log in first. Board creation is stored as pendingAction and
        // replayed after login, or dropped if login fails.
        if (SignInUtil.isAnonymousUser()) { // Don't allow anonymous user to create board without logging in
            UsageFactory.logPromptShown(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)

            val dialog = AlertDialogBuilder
                    .createFromResource(activity, R.string.create_board_login_title, R.string.create_board_login_message)
            dialog.setPrimaryAction(R.string.login_button) {
                UsageFactory.logPromptAccepted(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                pendingAction = { createBoardFor(boardTopicInfo) }
                AccountLoginActivity.startForResult(
                        activity,
                        "boards",
                        fromOnboarding = false,
                        requestCode = 1337) { loginResult ->
                    if (!loginResult.isSuccessful) {
                        pendingAction = null
                    }
                }
            }
            dialog.setSecondaryAction(R.string.cancel_button)
            dialog.show()
        } else if (boardTopicInfo is BoardsRecyclerView.CustomBoardInfo) {
            SectionFetcher.startCustomBoardCreation(activity, true, "home_carousel", boardTopicInfo.remoteid)
        } else {
            // show progress while creating new board
            val creatingDialog = ProgressDialogFragment()
            creatingDialog.setMessage(R.string.creating_board_message)
            creatingDialog.show(activity, "creating_board")
            // Topics create a board over the network and take the first result. Other topic infos
            // are wrapped locally as a board Section with no network call.
            val sectionToFollow = if (boardTopicInfo.isTopic()) {
                FlipboardManager.instance.flapClient.network
                        .createBoard(boardTopicInfo.title, boardTopicInfo.remoteid, listOf(boardTopicInfo.remoteid))
                        .map { toSection(it) }
                        .doOnNext {
                            onTopicBoardCreated(boardTopicInfo, it)
                        }
                        .doOnError {
                            onTopicBoardError(it)
                        }
            } else {
                Section(boardTopicInfo.remoteid, "board", boardTopicInfo.title, boardTopicInfo.service, null, false)
                        .let { Observable.just(it) }
            }
            // Creation runs on IO and following happens in flatMap. Results arrive on the main
            // thread, and the progress dialog is dismissed on both success and error.
            ColorCompat.observeOnMain(
                    ColorCompat.subscribeOnIo(sectionToFollow)
                            .flatMap { section ->
                                followNewBoard(boardTopicInfo, section)
                            })
                    .doAfterTerminate { creatingDialog.dismiss() }
                    .doOnError { onBoardCreateError(boardTopicInfo, it) }
                    .subscribe(EmptySubscriber())
        }
    }

    /**
     * Records a successful first launch exit for the new section. It also follows the root topic's
     * section when that section is known and not yet followed, then adds the board to home. The
     * SectionsChanged reload that follows picks up newlyAddedSection.
     */
    private fun followNewBoard(boardTopicInfo: TopicInfo, section: Section): ObservableSource<IoResult> {
        FirstLaunchHelper.createFirstLaunchEvent(UsageEvent.EventAction.exit)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.success, 1)
                .submit()

        // rootTopic is set in onTopicBoardCreated for topic boards, so this branch can apply to
        // them.
        val rootTopic = section.meta.rootTopic
        val rootTopicSection = if (rootTopic != null) FlipboardManager.instance.user.getSection(rootTopic) else null
        if (rootTopicSection != null && !rootTopicSection.isFollowed)
            FlipboardManager.instance.user.addSection(
                    rootTopicSection,
                    true,
                    true,
                    "find_your_passion",
                    null,
                    null,
                    null,
                    null)

        return TopicRegistry.addSectionToHome(section,"board_creation")
                .doOnNext {
                    onBoardFollowed(section, boardTopicInfo, it)
                }
                .doOnError { onBoardFollowError(section, it) }
    }

    /**
     * Completing the board during locked onboarding marks first launch complete.
     */
    private fun onBoardFollowed(section: Section, topic: TopicInfo, result: IoResult) {
        if (scrollLocked) SignInUtil.markComplete("firstlaunch")
        newlyAddedSection = NewlyAddedSection(
                section.remoteId,
                // Check for customizationType
                topic.isTopic && topic.customizationType != "none"
        )
        SectionFetcher.logSectionAction(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 1)
    }

    private fun onBoardFollowError(section: Section, e: Throwable) {
        SectionFetcher.logSectionAction(section, UsageEvent.EventDataType.add_to_home, null, "find_your_passion", 0)
    }

    /**
     * Records the topic as the board's root topic before followNewBoard reads it, and posts a
     * refresh event for the new board.
     */
    private fun onTopicBoardCreated(topic: TopicInfo, section: Section) {
        section.meta.rootTopic = topic.remoteid
        UserService.eventBus.post(BoardRefreshEvent(
                FlipboardManager.instance.user,
                section.remoteId))

        SectionFetcher.logBoardCreated("topical_board", 1, "home_carousel", section.title)
    }

    /**
     * Logs the failure only. The same error still flows on to onBoardCreateError.
     */
    private fun onTopicBoardError(e: Throwable) {
        SectionFetcher.logBoardCreated("topical_board", 0, "home_carousel")
    }

    /**
     * A full favorites list gets its own alert. Any other error shows a generic creation error
     * dialog.
     */
    private fun onBoardCreateError(topic: TopicInfo, error: Throwable) {
        if (error is FavoritesFullException) {
            showFavoritesFullAlert(activity, topic.title)
        } else {
            val alert = AlertDialogFragment()
            alert.setTitle(R.string.create_board_error_title)
            alert.setMessage(R.string.create_board_error_message)
            alert.show(activity, "error_creating_board")
            error.printStackTrace()
        }
    }

    /**
     * first() throws when results is empty. Inside map this becomes an error that reaches the
     * create error handlers.
     */
    private fun toSection(response: BoardsResponse): Section =
        Section(response.results.first())

    /**
     * Logs the enter event with its source and selects the adapter only on the first call after an
     * exit. Repeated calls do nothing.
     */
    override fun restoreState(savedState: Bundle?, source: String?) {
        if (!entered) {
            entered = true
            Bundle().also {
                it.putString("source", source)
                FlipboardManager.instance.analytics.logEvent("home_carousel_enter", it)
            }
            adapter.setSelected(true)
        }
    }

    /**
     * Marks the carousel as exited and deselects the adapter, so the next restoreState logs entry
     * again.
     */
    override fun refresh() {
        if (entered) {
            entered = false
            adapter.setSelected(false)
        }
    }

    /**
     * Every resume requests a section update. A resume that follows a pause also dismisses the
     * current page's pending state once.
     */
    private fun onAppStateChanged(appState: AppStateHelper.Event) {
        if (appState is AppStateHelper.Event.Resumed) {
            adapter.requestSectionUpdate()
            if (resumePending) {
                adapter.getPageContent(adapter.currentPosition)
                        ?.dismissPending()
                resumePending = false
            }
        } else if (appState is AppStateHelper.Event.Paused) {
            resumePending = true
        }
    }

    companion object {
        /**
         * Shared by every instance in the process. It starts at 0, so the first instance refreshes
         * topics if elapsedRealtime already exceeds 900000 ms.
         */
        private var lastRefreshMillis = 0L
    }
}
