package flipboard.service

import flipboard.activities.FlipboardActivity
import io.reactivex.Observable
import io.reactivex.subjects.Subject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Loads sections' items from the content server: one section, or several with one answer when
 * all are done. Each load reports on its section's item-event bus.
 */
object SectionSync {

    /** Loads the section's first page (or its next one, with loadMore). */
    fun updateSection(section: Section, loadMore: Boolean, force: Boolean) {
        sync(section, loadMore, force)
    }

    /** Like updateSection; false when nothing was started (a load is running, or no next page). */
    fun updateFeed(section: Section, loadMore: Boolean, force: Boolean): Boolean = sync(section, loadMore, force)

    /**
     * Loads every section; once all have finished (or failed) the sections go to [resultSubject]
     * on the activity's main thread, which then completes. False when no load was started; the
     * subject then gets nothing.
     */
    fun updateFeeds(sections: List<Section>, loadMore: Boolean, force: Boolean, delaySeconds: Int, resultSubject: Subject<List<Section>>, activity: FlipboardActivity): Boolean {
        if (sections.isEmpty()) return false
        if (delaySeconds > 0) {
            // Started later: the subject gets the sections once loaded, even if none needed a load.
            Observable.timer(delaySeconds.toLong(), TimeUnit.SECONDS)
                    .subscribe { loadAll(sections, loadMore, force, resultSubject, activity, true) }
            return true
        }
        return loadAll(sections, loadMore, force, resultSubject, activity, false)
    }

    private fun loadAll(sections: List<Section>, loadMore: Boolean, force: Boolean, resultSubject: Subject<List<Section>>, activity: FlipboardActivity, answerAlways: Boolean): Boolean {
        val pending = AtomicInteger(sections.size)
        val started = AtomicBoolean(false)
        fun done(fromLoad: Boolean) {
            if (pending.decrementAndGet() == 0 && (fromLoad || started.get() || answerAlways)) {
                activity.runOnUiThread {
                    resultSubject.onNext(sections)
                    resultSubject.onComplete()
                }
            }
        }
        for (section in sections) {
            // Subscribed before the load starts, so a fast answer is not missed.
            val waiting = section.itemEventBus.events()
                    .filter { it.isLoadMore == loadMore && (it is Section.SectionItemEvent.Finish || it is Section.SectionItemEvent.Error) }
                    .take(1)
                    .subscribe { done(true) }
            if (sync(section, loadMore, force)) {
                started.set(true)
            } else {
                waiting.dispose()
                done(false)
            }
        }
        return started.get()
    }

    @JvmStatic
    fun sync(section: Section, loadMore: Boolean, force: Boolean): Boolean = section.fetch(loadMore)
}

/** Loads the first page (or the next ones, with loadMore) of each section. */
fun updateSections(sections: List<Section>, loadMore: Boolean, force: Boolean) {
    for (section in sections) {
        SectionSync.sync(section, loadMore, force)
    }
}
