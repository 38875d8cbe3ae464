/*
 * Base presenter that links a section's RecyclerView to usage tracking and to scroll-to-position
 * requests. onCreate must run first. It records the first visible position, hooks the scroll
 * listeners, stores a new usage tracker in the shared model under the section, and subscribes to
 * usage events whose scroll delta is added to that tracker. setShown then switches visibility and
 * starts, resumes, pauses or ends the tracker session, guided by the model's pauseOnHide flag and
 * navFrom. onDestroy disposes the subscriptions gathered in disposables.
 */
package app.carousel

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.ContextUtils
import app.ui.SectionModel
import display.VisibilityUtils
import flipboard.gui.section.SectionViewUsageEvent
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section
import io.reactivex.disposables.Disposable

abstract class SectionListPresenter(
    section: Section,
    protected val model: SectionModel,
    navFrom: String
) : ScrollToTopHost {
    /**
     * Changed only through setShown. Scroll-idle callbacks are delivered only while this is true.
     */
    protected var visible = false
        private set
    protected val trackedSection: Section = section
    /**
     * Origin passed to the tracker's startSession and endSession. After a session ends it is
     * replaced by model.navFrom, and dismissPending sets it to "background".
     */
    protected var navFrom: String = navFrom
        private set
    protected val disposables: MutableList<Disposable> = ArrayList()
    private val enabled = true
    /**
     * Stays -1 until the first layout. After that it is updated only on downward scrolls, so it
     * can be out of date after the user scrolls up.
     */
    protected var firstVisiblePosition: Int = -1
        private set
    private val initialSection: Section = section
    abstract fun getContentView(): View?
    protected abstract fun getRecyclerView(): RecyclerView
    abstract fun onScrollIdle()
    protected abstract fun getLayoutManager(): LinearLayoutManager
    protected abstract fun createUsageTracker(): SectionViewUsageTracker

    override fun getSavedState(): Bundle? = null

    /**
     * Ready only when the list is at its top and cannot scroll further up.
     */
    override fun isReadyToResume(): Boolean {
        return !getRecyclerView().canScrollVertically(-1)
    }

    override fun isSnackbarShown(): Boolean = enabled

    override fun getSection(): Section {
        return initialSection
    }

    override fun scrollToPosition(position: Int) {
        jumpToPosition(position)
    }

    override fun resetPosition() {
        // Jump to the top
        val firstCompletelyVisible = getLayoutManager().findFirstCompletelyVisibleItemPosition()
        // NO_POSITION comes back when no item fits wholly on screen, such as with one tall item.
        // The last recorded first-visible position is then used instead.
        val oldPosition = if (firstCompletelyVisible == RecyclerView.NO_POSITION) firstVisiblePosition else firstCompletelyVisible
        jumpToPosition(0)
        notifyScrolled(getContentView(), oldPosition)
    }

    override fun setShown(loading: Boolean, animate: Boolean) {
        // Only a real change acts, so repeated calls with the same value never start or end a
        // session twice.
        if (visible != loading) {
            visible = loading
            VisibilityUtils.applyVisibility(getContentView(), loading)
            if (loading) {
                onShown()
            } else {
                onHidden()
            }
        }
    }

    protected open fun onShown() {
        // A session paused by an earlier hide is resumed rather than restarted.
        if (model.usageTrackers[trackedSection]?.isSessionPaused == true) {
            model.usageTrackers[trackedSection]?.resumeSession()
        } else {
            model.usageTrackers[trackedSection]?.startSession(trackedSection, navFrom)
        }
    }

    private fun onHidden() {
        if (model.pauseOnHide[trackedSection] == true) {
            // the flag applies to this one hide only
            model.usageTrackers[trackedSection]?.pauseSession()
            model.pauseOnHide[trackedSection] = false
        } else {
            // A normal hide ends the session, and the model's navFrom is taken up for the next
            // one.
            model.usageTrackers[trackedSection]?.endSession(trackedSection, navFrom)
            navFrom = model.navFrom
        }
    }

    override fun dismissPending() {
        navFrom = "background"
    }

    fun addScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        getRecyclerView().addOnScrollListener(onScrollListener)
    }

    fun removeScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        getRecyclerView().removeOnScrollListener(onScrollListener)
    }

    private fun jumpToPosition(position: Int) {
        val firstVisible = firstVisiblePosition
        // Example: a target of 0 with firstVisible 25 jumps to 10 first. A target of 40 jumps to
        // 30. A target of 5 with firstVisible 3 gets no jump and only a smooth scroll.
        if (position == 0 && firstVisible > 10) {
            // Jump close to the target first, then scroll the rest of the way.
            getRecyclerView().scrollToPosition(10)
        } else if (position > 10) {
            getRecyclerView().scrollToPosition(position - 10)
        }
        // Posted to run later on the UI thread, after the instant jump above has been requested.
        getRecyclerView().post { doJumpToPosition(position) }
    }

    private fun doJumpToPosition(position: Int) {
        // scroll the rest of the way
        getRecyclerView().smoothScrollToPosition(position)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val listView = getRecyclerView()
        // If the list is already laid out, the position can be read now. Otherwise a one-shot
        // layout listener reads it after the next layout and then removes itself.
        if (ViewCompat.isLaidOut(listView) && !listView.isLayoutRequested) {
            firstVisiblePosition = getLayoutManager().findFirstVisibleItemPosition()
        } else {
            listView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    firstVisiblePosition = getLayoutManager().findFirstVisibleItemPosition()
                }
            })
        }
        getRecyclerView().addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, scrollState: Int) {
                // Idle callbacks are ignored while the presenter is hidden.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE && visible) {
                    onScrollIdle()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    firstVisiblePosition = getLayoutManager().findFirstVisibleItemPosition()
                }
            }
        })
        // The tracker must be stored here for the session calls and for applyScrollDelta to act.
        // Until then, their ?. calls do nothing.
        model.usageTrackers[trackedSection] = createUsageTracker()
        // The event stream is bound to the RecyclerView, and the subscription is also kept in
        // disposables so that onDestroy can dispose it.
        disposables.add(
            ContextUtils.bindToView(
                SectionViewUsageTracker.usageEvents(),
                getRecyclerView()
            )
                .filter { sectionViewUsageEvent: SectionViewUsageEvent -> matchesCurrentSection(sectionViewUsageEvent) }
                .doOnNext { event: SectionViewUsageEvent -> applyScrollDelta(event) }
                .subscribe()
        )
    }

    override fun onDestroy() {
        for (disposable in disposables) {
            disposable.dispose()
        }
    }

    private fun matchesCurrentSection(sectionViewUsageEvent: SectionViewUsageEvent): Boolean {
        // Events are matched by sectionId, so other sections' events on the shared stream are
        // dropped.
        return sectionViewUsageEvent.sectionId == this.trackedSection.sectionId
    }

    private fun applyScrollDelta(event: SectionViewUsageEvent) {
        val tracker = model.usageTrackers[trackedSection]
        if (tracker != null) {
            // Example: a stored distance of 120 and an event delta of 30 give 150. If no tracker
            // is registered, the event is ignored.
            tracker.scrollDistance = tracker.scrollDistance + event.scrollDelta
        }
    }
}
