/*
 * Offers a way back to an earlier list position after the list has jumped to the top.
 * notifyScrolled passes a non-null view and the last position to ResumeSnackbarHelper, which does
 * nothing below the configured threshold. At or above it, a config flag picks between two paths: a
 * local snackbar that logs enter and exit usage events, or a fetched edu item shown as a user
 * comm. The action in either path calls host.scrollToPosition with the saved position.
 */
package app.carousel

import android.os.Bundle
import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import flipboard.model.EduItem
import flipboard.model.FeedItem
import flipboard.service.AppSettings
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import util.ColorCompat
import app.rx.EmptySubscriber
import app.ui.ActionCallback
import app.ui.fetchEduItem
import app.ui.findActivity
import app.ui.showUserComm
import app.R.string as StringRes

interface ScrollToTopHost {
    fun getSection(): Section?
    fun getFeedItems(): List<FeedItem>?
    fun isReadyToResume(): Boolean
    fun isSnackbarShown(): Boolean
    fun onCreate(savedState: Bundle?)
    fun getSavedState(): Bundle?
    fun onDestroy()
    /**
     * This is the only member the helpers below call, and both actions pass the saved position
     * back to it.
     */
    fun scrollToPosition(pos: Int)
    fun resetPosition()
    fun setShown(shown: Boolean, showSpinner: Boolean)
    fun dismissPending()

    object ResumeSnackbarHelper {
        @JvmStatic
        fun showResumeSnackbar(host: ScrollToTopHost, view: View, lastTappedPosition: Int) {
            // Only offer to jump back when the position is past the configured threshold.
            if (lastTappedPosition >= AppSettings.getConfig().getUndoScrollToTopThreshold()) {
                // When the user comms API is disabled, the snackbar is built and logged here;
                // otherwise the message comes from a fetched edu item.
                if (AppSettings.getConfig().getDisableUserCommsApi()) {
                    // The action and the dismiss callback share this flag, so the exit event knows
                    // whether the user accepted.
                    var undoClicked = false
                    // The exit event logs the time since this moment, so a snackbar dismissed
                    // after its 3500 ms display gives a time_spent near 3500.
                    val startTime = System.currentTimeMillis()
                    val snackbar: Snackbar = Snackbar.make(view, StringRes.resume_snackbar_message, 3500).addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        override fun onDismissed(bar: Snackbar?, event: Int) {
                            super.onDismissed(bar, event)
                            val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit,
                                    UsageEvent.EventCategory.user_comm)
                            exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                            exitEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                            exitEvent.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                            // Only an accepted snackbar gets target_id; any other dismissal leaves
                            // it unset.
                            if (undoClicked) {
                                exitEvent.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
                            }
                            exitEvent.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startTime)
                            exitEvent.submit()
                        }
                    })
                    // The flag is set before dismiss, so the onDismissed callback this dismissal
                    // triggers already sees it.
                    snackbar.setAction(StringRes.resume_snackbar_action) { view ->
                        undoClicked = true
                        host.scrollToPosition(lastTappedPosition)
                        snackbar.dismiss()
                    }
                    snackbar.show()
                    // The enter event uses the same type, style and item_type as the exit event.
                    val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter,
                            UsageEvent.EventCategory.user_comm)
                    enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                    enterEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                    enterEvent.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                    enterEvent.submit()
                } else {
                    // Each item the fetch emits goes to showEduItem, which skips a null one.
                    ColorCompat.wrap(fetchEduItem("continue_where_you_left_off_snackbar")).doOnNext { item: EduItem? -> showEduItem(view, host, lastTappedPosition, item) }.subscribe(EmptySubscriber())
                }
            }
        }

        // A null item shows nothing; otherwise any action on the item scrolls the host back to the
        // saved position.
        private fun showEduItem(view: View, host: ScrollToTopHost, lastTappedPosition: Int, item: EduItem?) {
            if (item != null) {
                item.showUserComm(view.findActivity(), view, callback = object : ActionCallback {
                    override fun onAction(actionUrl: String?, actionType: Int?) {
                        host.scrollToPosition(lastTappedPosition)
                    }
                })
            }
        }
    }
}

/**
 * After a jump back to the top, offers to return to the position the list was scrolled to.
 */
fun ScrollToTopHost.notifyScrolled(view: View?, lastPosition: Int) {
    // Without a view there is nothing to anchor a snackbar or user comm to, so nothing is offered.
    if (view != null) {
        ScrollToTopHost.ResumeSnackbarHelper.showResumeSnackbar(this, view, lastPosition)
    }
}
