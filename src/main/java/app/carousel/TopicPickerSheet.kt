/*
 * Builds and shows a bottom sheet where the user picks the topics of either their personal feed or
 * a topical board, then saves only what changed. Construction fills the title, subtitle and picker
 * cloud: a personal feed loads its followed topics plus recommended topics that have no board,
 * while other sections look up their board and then ask the server for suggestion groups.
 * Selection changes reach currentTopics through a listener, and computeTopicDiff compares it with
 * originalTopics so Cancel and Done know whether anything changed. Done runs updateTopics, which
 * follows and unfollows sections or creates or updates a board, then waits for a user sync before
 * reporting and dismissing.
 */
package app.carousel

import usage.UsageFactory
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.R
import com.flipboard.bottomsheet.BottomSheetLayout
import com.jakewharton.rxbinding3.widget.textChanges
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLSearchEditText
import flipboard.gui.IconButton
import flipboard.gui.ToastHelper
import flipboard.gui.ViewBinder
import flipboard.gui.board.TopicPickerCloud
import flipboard.io.TopicRegistry
import flipboard.model.TopicInfo
import flipboard.service.BoardRefreshEvent
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.TimeUnit
import app.rx.EmptySubscriber
import ui.DialogUtil
import util.DisplayUtil
import util.ExtensionUtil
import hj.StringFormatter

/**
 * All loading, listeners and view wiring happen in init, and show builds a fresh instance each
 * time, so one instance serves exactly one showing of the sheet.
 */
class TopicPickerSheet(
    private val section: Section,
    val flipboardActivity: FlipboardActivity,
    parentBottomSheet: BottomSheetLayout,
    private val navMethod: UsageEvent.MethodEventData?,
    private val navFrom: String,
    doneText: Int,
    cancelText: Int,
    notifyDismissed: (Boolean) -> Unit
) {
    companion object {
        /**
         * Replaces any sheet on the shared layout with a new picker, opens it at a partial peek
         * height and records that it was shown.
         */
        fun show(
            activity: FlipboardActivity,
            section: Section,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            doneText: Int = R.string.done,
            cancelText: Int = R.string.cancel_button,
            onSheetDismissedCallback: (Boolean) -> Unit = {}
        ) {
            activity.bottomSheetLayout.dismissSheet()
            val sheet = TopicPickerSheet(
                section, activity, activity.bottomSheetLayout, navMethod, navFrom,
                doneText, cancelText, onSheetDismissedCallback
            )
            val buttonsContainer = sheet.buttonsContainer
            activity.bottomSheetLayout.apply {
                // The peek translation is two thirds of the layout height, so a 1200 px layout
                // opens the sheet at 800 px until it is dragged or expanded.
                setPeekSheetTranslation(height * 2.0f / 3.0f)
            }
            // keep the buttons pinned to the visible bottom edge of the sheet
            activity.bottomSheetLayout.showWithSheetView(sheet.contentView, object : com.flipboard.bottomsheet.BaseViewTransformer() {
                override fun transformView(
                    translation: Float,
                    maxTranslation: Float,
                    peekTranslation: Float,
                    parent: BottomSheetLayout,
                    view: View
                ) {
                    // Runs on every sheet movement; with translation 800 and a 120 px container, y
                    // becomes 680, so the container's bottom edge sits at the sheet's visible
                    // edge.
                    buttonsContainer.y = translation - buttonsContainer.height
                }
            })
            // Tracking uses the section's subsections as they are when the sheet is shown, not the
            // picker's later selection.
            TopicPickerUsage.trackSheetShown(section, navFrom, section.tocSection.subsections)
        }
    }

    /**
     * Stays null when no existing board matches the section; updateTopics then creates a board
     * instead of updating one.
     */
    private var boardId: String? = null
    /**
     * Set from the matched board's root topic, or from the section's own remote id when no board
     * matched; it is kept out of the cloud, suggestions and search results. A personal feed never
     * sets it.
     */
    private var rootTopicRemoteId: String? = null
    /**
     * Set only when a board request returns a board; it makes the edit event report success and
     * stops the dismiss listener from logging a second event.
     */
    private var boardUpdated = false
    /**
     * True only after a new board was created here; it is handed to the dismiss callback.
     */
    private var boardCreated = false

    /**
     * Inflated against the sheet layout for its layout params but not attached; show passes it to
     * the bottom sheet.
     */
    val contentView: View = LayoutInflater.from(flipboardActivity).inflate(R.layout.topic_customize_sheet, parentBottomSheet, false)
    private val topicPicker: TopicPickerCloud = contentView.findViewById(R.id.topic_customize_picker)
    private val titleView: TextView = contentView.findViewById(R.id.topic_customize_title)
    private val subtitleView: TextView = contentView.findViewById(R.id.topic_customize_subtitle)
    private val searchBar: FLSearchEditText = contentView.findViewById(R.id.topic_customize_search_bar)
    private val searchIcon: View = contentView.findViewById(R.id.topic_customize_search_icon)
    private val navBackButton: View = contentView.findViewById(R.id.topic_customize_nav_back_button)
    private val buttonsContainer: View = contentView.findViewById(R.id.topic_customize_buttons_container)
    private val cancelButton: TextView = contentView.findViewById(R.id.topic_customize_cancel)
    private val doneButton: IconButton = contentView.findViewById(R.id.topic_customize_done)

    private val spacing: Int by ViewBinder.bindDimen(contentView, R.dimen.topic_picker_item_spacing)

    /**
     * Snapshot of the selection as loaded, used as the base of the add/remove diff.
     */
    private var originalTopics: Set<TopicInfo> = emptySet()
    /**
     * Live selection, replaced by the picker listener and grown by preselected suggestions.
     */
    var currentTopics: Set<TopicInfo> = emptySet()
    /**
     * Topics whose remote ids are logged as the edit event's target; replaced by the server's
     * subsections after a board update.
     */
    private var topics: List<TopicInfo> = emptyList()

    init {
        // For a board, format "Tune %s" with title "Cooking" gives argument "#Cooking" (8 chars)
        // and %s at index 5, so the highlight spans 5 to 13. The offsets come from the unformatted
        // string, so they line up only while the text before %s is plain literal text.
        val topicTitle = section.title ?: flipboardActivity.getString(R.string.placeholder_title)
        val personalizeFormatString = flipboardActivity.getString(R.string.tune_board_title_format)
        val topicTitleArg = if (section.isPersonalFeed) topicTitle else "#" + topicTitle
        val spannableTitle: Spannable = SpannableString.valueOf(StringFormatter.format(personalizeFormatString, topicTitleArg))
        val topicNamePosition = personalizeFormatString.indexOf("%s")
        val topicNameEnd = topicTitleArg.length + topicNamePosition
        spannableTitle.setSpan(
            ForegroundColorSpan(ExtensionUtil.getColorCompat(flipboardActivity, R.color.topic_title_highlight)),
            topicNamePosition, topicNameEnd,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        titleView.text = spannableTitle

        subtitleView.text = if (section.isPersonalFeed) {
            flipboardActivity.getString(R.string.personalize_feed_subtitle)
        } else {
            flipboardActivity.getString(R.string.tune_board_subtitle_format, topicTitle)
        }

        // Width for laying out items: screen width less the picker's horizontal padding and three
        // item spacings; a 1080 px screen with 24 px padding each side and 16 px spacing gives 984
        // px.
        topicPicker.initialize(
            DisplayUtil.getScreenWidth(flipboardActivity) - topicPicker.paddingLeft - topicPicker.paddingRight - spacing * 3,
            R.layout.topic_picker_topic_item, R.layout.topic_picker_header_item,
            if (section.isPersonalFeed) R.string.personalize_search_hint else R.string.topic_search_hint
        )

        // -1 means no board version is known; the Done listener captures this local variable, so a
        // value set later by the board lookup is what it reads when tapped.
        var version = -1
        if (section.isPersonalFeed) {
            // Followed topic sections become pre-selected entries shown at once, and both
            // selection snapshots start from the same set, so the diff is empty until the user
            // changes something.
            val followedTopics = FlipboardManager.instance.user.sections
                .filter { it.isTopic }
                .map { TopicInfo(it.tocSection).apply { isSelected = true } }
            topicPicker.setTopics(followedTopics)
            topics = followedTopics
            originalTopics = followedTopics.toSet()
            currentTopics = originalTopics
            // Loads all boards and then the recommendations, both on the IO scheduler, keeping
            // only editorial results whose remote id matches no board's root topic; a null result
            // list counts as empty.
            val recommendedTopicsObservable = ExtensionUtil.subscribeOnIo(FlipboardManager.instance.flap.getAllBoards()).flatMap { response ->
                val recommendedBoards = FlipboardManager.instance.flap.client.recommendedBoards
                // recommended topics that don't already have a board of their own
                ExtensionUtil.subscribeOnIo(recommendedBoards).map { boards ->
                    (boards.editorialResults ?: emptyList()).filter { topic ->
                        response.results.find { board ->
                            val boardRootTopicId = board.rootTopic?.remoteid
                            boardRootTopicId != null && Section.remoteIdsMatch(topic.remoteid, boardRootTopicId)
                        } == null
                    }.toList()
                }
            }
            // The recommended group is appended below the followed topics once it arrives on the
            // main thread.
            ExtensionUtil.observeOnMain(recommendedTopicsObservable).doOnNext { recommendedTopics ->
                topicPicker.addTopicGroup(
                    TopicSuggestionGroup(flipboardActivity.getString(R.string.recommended_topics_header), recommendedTopics)
                )
            }.subscribe(EmptySubscriber())
        } else {
            // A topical board asks only for the boards of this section; any other section asks for
            // all of the user's boards.
            val boardsObservable = if (section.isTopicalBoard) {
                FlipboardManager.instance.flap.getBoardsForSection(section)
            } else {
                FlipboardManager.instance.flap.getAllBoards()
            }

            ExtensionUtil.observeOnMain(ExtensionUtil.subscribeOnIo(boardsObservable)).doOnNext { response ->
                val board = response.results.lastOrNull { tocSection ->
                    val boardRootTopicId = tocSection.rootTopic?.remoteid
                    boardRootTopicId != null &&
                            Section.remoteIdsMatch(boardRootTopicId, section.meta.rootTopic ?: section.remoteId)
                }
                if (board != null) {
                    boardId = board.boardId
                    // Every existing subsection starts selected; the root topic is kept out of the
                    // cloud but stays in topics and originalTopics.
                    for (subsection in board.subsections) {
                        subsection.isSelected = true
                    }
                    topics = board.subsections
                    rootTopicRemoteId = board.rootTopic?.remoteid
                    topicPicker.setTopics(board.subsections.filter { it.remoteid != rootTopicRemoteId })
                    originalTopics = board.subsections.toSet()
                    currentTopics = originalTopics
                    version = board.version
                } else {
                    // With no board, the section itself is treated as the root topic, which
                    // createBoard later receives as its root.
                    rootTopicRemoteId = section.remoteId
                }
            }.doFinally {
                // Runs after the board lookup ends, whether it succeeded or failed, so suggestions
                // load even on error, using whatever root id was set by then, possibly null.
                var useSingleHeader = false
                val customizeBoardObservable = ExtensionUtil.subscribeOnIo(
                    FlipboardManager.instance.flap.client.customizeBoard(rootTopicRemoteId)
                ).flatMap { response ->
                    useSingleHeader = response.groups.size == 1
                    io.reactivex.Observable.fromIterable(response.groups)
                }
                ExtensionUtil.observeOnMain(customizeBoardObservable).doOnNext { group ->
                    val defaultHeader = contentView.context.getString(R.string.about_topic_title, topicTitle)
                    // With several groups each keeps its own title and falls back to the default
                    // header only when its title is null.
                    val header = if (useSingleHeader) defaultHeader else group.title ?: defaultHeader
                    topicPicker.addTopicGroup(
                        TopicSuggestionGroup(header, group.subsections.filter { it.remoteid != rootTopicRemoteId }.toList())
                    )
                    // Preselected suggestions are marked selected and added to currentTopics, so
                    // Done reports them as additions even if the user never touches the picker;
                    // refreshSelection redraws the marks.
                    if (section.preselectTopics) {
                        val preselectedTopics = group.subsections.filter { it.preselect }
                        for (topic in preselectedTopics) {
                            topic.isSelected = true
                        }
                        currentTopics = currentTopics + preselectedTopics
                        topicPicker.refreshSelection()
                    }
                }.doOnComplete {
                    // Cleared only when the group stream completes, so preselection happens once
                    // per section; an error leaves the flag set for the next showing.
                    section.preselectTopics = false
                }.subscribe(EmptySubscriber())
            }.subscribe(EmptySubscriber())
        }

        // Tapping a quasi-topic opens search instead of changing the selection; any other change
        // replaces currentTopics with the picker's whole selection.
        topicPicker.setOnSelectedTopicsChangedListener(object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            override fun onSelectedTopicsChanged(
                currentSelectedTopics: Map<String, TopicInfo>,
                topicInfo: TopicInfo,
                selected: Boolean
            ) {
                if (topicInfo.isQuasiTopic) {
                    showSearch(true)
                    topicPicker.enterSearchMode()
                } else {
                    currentTopics = currentSelectedTopics.values.toSet()
                }
            }
        })

        // Gaining focus switches to search mode and fully expands the sheet so results have room;
        // losing focus does nothing here.
        searchBar.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                showSearch(true)
                parentBottomSheet.expandSheet()
                topicPicker.enterSearchMode()
            }
        }
        // Text is debounced by 250 ms; an empty query keeps search mode only while the bar has
        // focus, and a non-empty one searches topics, drops the root topic and maps results to
        // TopicInfo. Search errors become an empty stream so later keystrokes still search.
        val textChanges = searchBar.textChanges().debounce(250L, TimeUnit.MILLISECONDS)
        ExtensionUtil.observeOnMain(textChanges).flatMap { text ->
            val query = text.toString().trim()
            if (query.isNotEmpty()) {
                ExtensionUtil.observeOnMain(FlipboardManager.instance.flap.searchSections(query, "topic")).doOnNext { response ->
                    val topicList = response.searchResultItems
                        .filter { it.remoteid != rootTopicRemoteId }
                        .map { item ->
                            TopicInfo().apply {
                                feedType = "topic"
                                remoteid = item.remoteid as String
                                title = item.title
                            }
                        }
                    // Results are posted to the view's message queue before the picker shows them.
                    contentView.post { topicPicker.showSearchResults(topicList) }
                }.onErrorResumeNext { _: Throwable -> io.reactivex.Observable.empty() }
            } else {
                if (searchBar.isFocused) {
                    topicPicker.enterSearchMode()
                } else {
                    topicPicker.exitSearchMode()
                }
                io.reactivex.Observable.empty()
            }
        }.subscribe(EmptySubscriber())
        // Clearing the text lets the debounced empty-query branch run; by then focus has moved to
        // contentView, so that branch exits search mode.
        navBackButton.setOnClickListener {
            searchBar.setText("")
            showSearch(false)
            topicPicker.exitSearchMode()
            contentView.requestFocus()
            DisplayUtil.hideKeyboard(flipboardActivity)
        }
        cancelButton.setText(cancelText)
        // With no pending change the sheet closes at once; otherwise a discard dialog appears, the
        // sheet is hidden while it shows, and it is made visible again however the dialog ends.
        cancelButton.setOnClickListener {
            val (topicsToAdd, topicsToRemove) = computeTopicDiff()
            if (topicsToAdd.isEmpty() && topicsToRemove.isEmpty()) {
                parentBottomSheet.dismissSheet()
            } else {
                // confirm discarding the unsaved changes
                DialogUtil.setTitle(com.google.android.material.dialog.MaterialAlertDialogBuilder(contentView.context), R.string.discard_changes_title)
                    .setMessage(R.string.discard_changes_message)
                    .setPositiveButton(R.string.discard) { _, _ -> parentBottomSheet.dismissSheet() }
                    .setNegativeButton(R.string.cancel, null)
                    .setOnDismissListener { parentBottomSheet.sheetView.visibility = View.VISIBLE }
                    .show()
                parentBottomSheet.sheetView.visibility = View.GONE
            }
        }
        doneButton.setText(doneText)
        doneButton.setOnClickListener {
            // Sections that require a topic refuse to save an empty selection and stay open.
            if (section.requiresTopicSelection && currentTopics.isEmpty()) {
                ToastHelper.showError(flipboardActivity, flipboardActivity.getString(R.string.select_at_least_one_topic))
                return@setOnClickListener
            }
            val (topicsToAdd, topicsToRemove) = computeTopicDiff()
            // Removing favorite topics needs confirmation; two favorites titled Art and Food give
            // the list "\n\n#Art\n#Food\n" appended to the message.
            val favoriteTopicsToRemove = topicsToRemove.filter { TopicRegistry.isFavorite(it.remoteid) }
            if (favoriteTopicsToRemove.isNotEmpty()) {
                val topicNames = favoriteTopicsToRemove.joinToString("\n", "\n\n", "\n") {
                    ("#" + it.title).trimMargin()
                }
                // The plural message is chosen only when more than one favorite would be removed.
                val messageRes = if (favoriteTopicsToRemove.size > 1) {
                    R.string.remove_favorite_topics_message
                } else {
                    R.string.remove_favorite_topic_message
                }
                DialogUtil.setTitle(com.google.android.material.dialog.MaterialAlertDialogBuilder(contentView.context), R.string.are_you_sure)
                    .setMessage(contentView.context.getString(messageRes) + topicNames)
                    .setPositiveButton(R.string.yes) { _, _ ->
                        updateTopics(topicsToRemove, topicsToAdd, version, parentBottomSheet)
                    }
                    .setNegativeButton(R.string.no, null)
                    .setOnDismissListener { parentBottomSheet.sheetView.visibility = View.VISIBLE }
                    .show()
                parentBottomSheet.sheetView.visibility = View.GONE
            } else if (topicsToAdd.isEmpty() && topicsToRemove.isEmpty()) {
                parentBottomSheet.dismissSheet()
            } else {
                updateTopics(topicsToRemove, topicsToAdd, version, parentBottomSheet)
            }
        }
        // Fires on any dismissal: it reports whether a board was created, hides the keyboard and
        // logs an edit event with success 0 unless a board update already logged one. It removes
        // itself, so it runs once for this sheet.
        parentBottomSheet.addOnSheetDismissedListener(object : com.flipboard.bottomsheet.OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                notifyDismissed(boardCreated)
                DisplayUtil.hideKeyboard(flipboardActivity)
                if (!boardUpdated) {
                    logEditEvent()
                }
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })
    }

    /**
     * Lazy so that the same instance is added and removed as the back-press listener; a back press
     * acts like the search back button and returns true.
     */
    private val dismissAction: FlipboardActivity.Dismiss by lazy {
        FlipboardActivity.Dismiss {
            navBackButton.performClick()
            true
        }
    }

    /** Returns the topics to add and the topics to remove, in that order. */
    private fun computeTopicDiff(): Pair<Set<TopicInfo>, Set<TopicInfo>> {
        // Set differences by TopicInfo equality: original {A, B} and current {B, C} give add {C}
        // and remove {A}.
        return (currentTopics subtract originalTopics) to (originalTopics subtract currentTopics)
    }

    /**
     * True shows the back arrow instead of the search icon, registers the back handler, focuses
     * the bar and opens the keyboard; false swaps the icons back and unregisters the handler.
     */
    private fun showSearch(isResults: Boolean) {
        navBackButton.visibility = if (isResults) View.VISIBLE else View.GONE
        searchIcon.visibility = if (!isResults) View.VISIBLE else View.GONE

        if (isResults) {
            // enable back button press
            flipboardActivity.addOnBackPressedListener(dismissAction)
            searchBar.requestFocus()
            DisplayUtil.showKeyboard(searchBar.context, searchBar, 0)
        } else {
            // disable back button press
            flipboardActivity.removeOnBackPressedListener(dismissAction)
        }
    }

    /**
     * Success is 1 only when a board update returned a board; target_id joins the remote ids of
     * topics with commas.
     */
    private fun logEditEvent() {
        val event = UsageFactory.create(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
        event.set(UsageEvent.CommonEventData.success, if (boardUpdated) 1 else 0)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
        event.set(UsageEvent.CommonEventData.method, navMethod)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.target_id, topics.joinToString(",") { it.remoteid })
        event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        event.submit()
    }

    /**
     * Shows progress and disables Done until the whole chain ends, then always restores the button
     * and dismisses the sheet.
     */
    private fun updateTopics(
        topicsToRemove: Set<TopicInfo>,
        topicsToAdd: Set<TopicInfo>,
        version: Int,
        parentBottomSheet: BottomSheetLayout
    ) {
        doneButton.showProgress(null)
        doneButton.isEnabled = false
        val updateObservable = if (section.isPersonalFeed) {
            // Favorites to drop are those removed topics whose user section is a topic; they are
            // taken out of the favorites first, and the follow changes run after that.
            val topicsToRemoveFromFavorites = topicsToRemove
                .filter { TopicRegistry.isFavorite(it.remoteid) }
                .map { FlipboardManager.instance.user.getSectionById(it.remoteid) }
                .filter { it.isTopic }
            // Runs the unfollows and then the follows when subscribed; with three additions, index
            // == size - 1 is true only for the third.
            val updateFollowingObservable = io.reactivex.Observable.fromCallable {
                for (topicToRemove in topicsToRemove) {
                    val sectionToRemove: Section = FlipboardManager.instance.user.getSectionById(topicToRemove.remoteid)
                    FlipboardManager.instance.user.unfollowSection(
                        sectionToRemove, true, "personalize_sheet", null, null, section.remoteId
                    )
                }
                topicsToAdd.forEachIndexed { index, topicToAdd ->
                    val sectionToAdd: Section = FlipboardManager.instance.user.getOrCreateSection(
                        topicToAdd.remoteid, topicToAdd.feedType, topicToAdd.title, topicToAdd.service, null, false
                    )
                    FlipboardManager.instance.user.followSection(
                        sectionToAdd, true, index == topicsToAdd.size - 1, "personalize_sheet", null, section.remoteId, false
                    )
                }
            }
            ExtensionUtil.subscribeOnIoObserveOnMain(
                if (topicsToRemoveFromFavorites.isNotEmpty()) {
                    TopicRegistry.removeFromFavorites(topicsToRemoveFromFavorites, "personalize_sheet")
                        .flatMap { updateFollowingObservable }
                } else {
                    updateFollowingObservable
                }
            )
        } else {
            val boardRequest = when {
                boardId != null -> {
                    // Empty add or remove lists are sent as null, together with the version read
                    // when the board loaded.
                    val topicIdsToAdd = if (topicsToAdd.isNotEmpty()) topicsToAdd.map { it.remoteid } else null
                    val topicIdsToRemove = if (topicsToRemove.isNotEmpty()) topicsToRemove.map { it.remoteid } else null
                    FlipboardManager.instance.flap.client.updateBoardAddAndRemoveSections(
                        boardId, topicIdsToAdd, topicIdsToRemove, version
                    )
                }
                else -> FlipboardManager.instance.flap.client.createBoard(
                    section.title, rootTopicRemoteId, topicsToAdd.map { it.remoteid } + rootTopicRemoteId
                )
            }
            // The first returned board marks the update done and replaces topics; a creation also
            // posts a board refresh event and tracks it before the edit event is logged.
            ExtensionUtil.observeOnMain(ExtensionUtil.subscribeOnIo(boardRequest)).doOnNext { response ->
                val board = response.results.firstOrNull()
                if (board != null) {
                    boardUpdated = true
                    topics = board.subsections
                    if (boardId == null) {
                        boardCreated = true
                        User.postEvent(BoardRefreshEvent(FlipboardManager.instance.user, board.remoteid))
                        BoardAnalytics.trackBoardCreated("topical_board", 1, navFrom, board)
                    }
                    logEditEvent()
                }
            }
        }
        // With an account it waits for the first sync message other than SYNC_STARTED, giving up
        // after five seconds; with no account the empty Maybe emits nothing, so no toast appears.
        updateObservable.flatMap {
            val user = FlipboardManager.instance.user
            // wait up to five seconds for the resulting sync to finish
            val syncResult = if (user.account != null) {
                val syncMessages: io.reactivex.Observable<User.Message> = user.syncStateBus.events().filter { it != User.Message.SYNC_STARTED }
                // Listening starts before the sync does, so a fast outcome is not missed.
                val syncOutcome = ExtensionUtil.observeOnMain(syncMessages).firstElement().timeout(5L, TimeUnit.SECONDS).cache()
                // The empty subscription starts listening through cache before sync is triggered,
                // and the returned Maybe replays the cached outcome.
                syncOutcome.subscribe({}, {})
                user.sync(null, 0L)
                syncOutcome
            } else {
                io.reactivex.Maybe.empty()
            }
            syncResult.toObservable()
        }.doOnNext { message ->
            if (message == User.Message.SYNC_SUCCEEDED) {
                ToastHelper.showSuccess(flipboardActivity, flipboardActivity.getString(R.string.topics_updated))
                SectionFetcher.fetch(section, true, false)
            } else {
                ToastHelper.showError(flipboardActivity, flipboardActivity.getString(R.string.topics_update_failed))
            }
        }.doFinally {
            // doFinally runs on completion, error or disposal, so the button never stays disabled
            // and the sheet always closes.
            doneButton.hideProgress()
            doneButton.isEnabled = true
            parentBottomSheet.dismissSheet()
        }.subscribe(EmptySubscriber())
    }
}
