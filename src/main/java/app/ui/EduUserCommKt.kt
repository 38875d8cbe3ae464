/*
 * Decides whether an education or user-communication item can be shown, then shows it as a toast,
 * snackbar, dialog, tooltip or slide-up sheet, chosen by its type and display style. canShowItem
 * checks an item up front. showUserComm branches on type and reports incomplete or unsupported
 * items as non-fatal errors instead of throwing. It wires each accept control to performAction,
 * which opens URL targets and notifies the callback. Shown surfaces log an enter usage event, and
 * the snackbar, dialog, tooltip and sheet dismissal handlers log an exit event, using a local flag
 * that records whether accept was pressed.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.R
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import flipboard.gui.TooltipPopup
import flipboard.model.EduAction
import flipboard.model.EduActionType
import flipboard.model.EduDisplayType
import flipboard.model.EduItem
import flipboard.model.EduType
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import util.ColorCompat

/**
 * Opens [targetId] for URL actions, then reports the action value and [pageNum] to [callback].
 */
private fun performAction(activity: Activity, action: EduAction?, targetId: String?, pageNum: Int?, callback: ActionCallback?) {
    // Only a URL action with a target starts an activity; a custom action or a null action goes
    // straight to the callback.
    if (action?.type == EduActionType.URL && targetId != null) {
        val intent = Intent(Intent.ACTION_VIEW)
        // The target is parsed as a URI and tagged with navFrom=snackbar, whichever surface
        // triggered the action.
        intent.data = Uri.parse(targetId).buildUpon().appendQueryParameter("navFrom", "snackbar").build()
        activity.startActivity(intent)
    }
    // The callback always runs and receives the action's own value (null when there is no action),
    // not targetId, so a caller's actionValue override changes only the opened URL.
    callback?.onAction(action?.value, pageNum)
}

/**
 * `true` if [action] can be performed: no action at all, a URL action with a value, or a custom action.
 */
fun isValidAction(action: EduAction?): Boolean =
    action == null || action.type == EduActionType.URL && action.value != null || action.type == EduActionType.CUSTOM

/**
 * `true` if the item has a valid accept action and the fields its type and display style need to be shown.
 */
fun EduItem.canShowItem(): Boolean {
    // An item whose accept action fails isValidAction is rejected whatever its type.
    if (!isValidAction(acceptButtonAction)) {
        return false
    }
    // This when is an expression with no else, so it must cover every EduType value, and adding a
    // type requires a branch here.
    return when (type) {
        EduType.DIALOG -> !title.isNullOrEmpty()
        EduType.DIRECT_RESPONSE ->
            when (displayStyleType) {
                EduDisplayType.TOAST,
                EduDisplayType.SNACKBAR ->
                    !title.isNullOrEmpty()
                else ->
                    false
            }
        // EDU items pass on display style alone; no title is required.
        EduType.EDU -> displayStyleType == EduDisplayType.SLIDE_UP_SHEET
        // Tooltips accept a missing display style as well as HINT, and showUserComm turns HINT
        // into hint mode on the popup.
        EduType.TOOLTIP -> !title.isNullOrEmpty() && (displayStyleType == null || displayStyleType == EduDisplayType.HINT)
    }
}

/**
 * Display problems are logged as non-fatal crashes rather than thrown, so showUserComm returns
 * normally for a bad item.
 */
private fun reportError(error: Throwable) {
    CrashLogger.logNonFatal(error)
}

/**
 * Enter and exit events carry the same type, optional display style and item id (stored under
 * item_type), so the two can be paired per item.
 */
private fun logEnterEvent(item: EduItem) {
    val entryEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
    entryEvent.set(UsageEvent.CommonEventData.type, item.type.toString())
    item.displayStyleType?.let { entryEvent.set(UsageEvent.CommonEventData.display_style, it.toString()) }
    entryEvent.set(UsageEvent.CommonEventData.item_type, item.id)
    entryEvent.submit()
}

private fun logExitEvent(item: EduItem, accepted: Boolean, pageNum: Int? = null) {
    val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
    exitEvent.set(UsageEvent.CommonEventData.type, item.type.toString())
    item.displayStyleType?.let { exitEvent.set(UsageEvent.CommonEventData.display_style, it.toString()) }
    exitEvent.set(UsageEvent.CommonEventData.item_type, item.id)
    // Only accepted exits get a target_id; a plain dismissal leaves it unset.
    if(accepted) {
        exitEvent.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
    }
    if (pageNum != null) {
        exitEvent.set(UsageEvent.CommonEventData.page_num, pageNum)
    }
    exitEvent.submit()
}

/**
 * Shows the appropriate UI for this [EduItem].
 * @param activity an activity context
 * @param anchorView the view to which [EduType.TOOLTIP] should be anchored
 * @param actionValue an override for the action performed upon acceptance. If not set, the [EduItem]'s acceptButtonAction
 * will be performed
 * @param actionTitle an override for the title. If not set, the [EduItem] title will be used
 * @param description an override for the description. If not set, the [EduItem] description will be used
 * @param callback a callback for the current action. Use [actionTitle] and [description] to change text from default
 * copy of the [EduItem].
 */
fun EduItem.showUserComm(
    activity: Activity,
    anchorView: View? = null,
    actionValue: String? = acceptButtonAction?.value,
    actionTitle: String? = title,
    description: CharSequence? = this.description,
    callback: ActionCallback? = null
) {
    // The accept handlers set this flag and the dismiss listeners read it later, so an exit that
    // follows an accept press is logged as accepted.
    var acceptedAction = false // used for logging

    when (type) {
        EduType.DIRECT_RESPONSE -> when (displayStyleType) {
            // A toast logs only an enter event, because nothing here observes its dismissal.
            EduDisplayType.TOAST -> {
                Toast.makeText(activity, actionTitle, Toast.LENGTH_LONG).show()
                logEnterEvent(this)
            }
            EduDisplayType.SNACKBAR -> {
                // A snackbar needs a view to attach to and non-empty text; otherwise nothing is
                // shown and no events are logged.
                if (actionTitle.isNullOrEmpty() || anchorView == null) {
                    reportError(IllegalStateException("Tried to show a snackbar without an anchor view or a title: ${id}"))
                } else {
                    // The snackbar length comes from the item's own duration field.
                    Snackbar.make(anchorView, actionTitle, duration)
                        .setAction(acceptButtonTitle) {
                            // -3 is what the callback receives as pageNum for a snackbar accept.
                            performAction(activity, acceptButtonAction, actionValue, -3, callback)
                            acceptedAction = true
                        }
                        .addCallback(object : Snackbar.Callback() {
                            override fun onDismissed(snackbar: Snackbar?, event: Int) {
                                super.onDismissed(snackbar, event)
                                // Runs on every dismissal, including timeout or swipe, and the
                                // flag is true only if the action was pressed first.
                                logExitEvent(this@showUserComm, acceptedAction)
                            }
                        })
                        .show()
                    logEnterEvent(this)
                }
            }
            else -> reportError(IllegalStateException("Given display style ${displayStyleType} not supported for EDU ${id}"))
        }

        EduType.DIALOG -> {
            // Only a null title is rejected here; an empty one still shows a dialog, although
            // canShowItem would refuse it.
            if (actionTitle == null) {
                reportError(IllegalStateException("Tried to show a dialog without a title: ${id}"))
                return
            }
            // The positive button passes the dialog's button id as pageNum, the negative button
            // only calls the callback with a null value, and any dismissal logs the exit.
            val alertDialog = AlertDialogBuilder(activity)
                .setTitleUpperCase(actionTitle)
                .setMessage(description)
                .setPositiveButton(acceptButtonTitle) { _, which ->
                    performAction(activity, acceptButtonAction, actionValue, which, callback)
                    acceptedAction = true
                }
                .setNegativeButton(closeButtonTitle) { _, which -> callback?.onAction(null, which)}
                .setOnDismissListener { logExitEvent(this, acceptedAction) }
                .show()

            // The enter event is logged only after show() has returned.
            logEnterEvent(this)

            // Makes links in the dialog message clickable
            (alertDialog.findViewById<View>(android.R.id.message) as? TextView)?.movementMethod = LinkMovementMethod.getInstance()
        }

        EduType.TOOLTIP -> {
            // An empty title passes this check, unlike the snackbar branch.
            if (anchorView == null || actionTitle == null) {
                reportError(IllegalStateException("Tried to show a tooltip without an anchor view or a title: ${id}"))
                return
            }
            // The popup gets no accept handler, so its exit is always logged with accepted set to
            // false.
            val tooltip = TooltipPopup(
                    activity,
                    anchorView,
                    orientation,
                    backgroundColor = ColorCompat.getColor(activity, android.R.color.transparent),
                    text = actionTitle,
                    isHint = displayStyleType == EduDisplayType.HINT,
                    onDismiss = { logExitEvent(this, false) }
            )
            tooltip.setOutsideTouchable(true)
            tooltip.show(true)
            // The enter event is logged inside the posted block, so it is recorded together with
            // display() rather than when show(true) is called.
            FlipboardManager.instance.post({
                tooltip.display()
                logEnterEvent(this)
            })
        }

        EduType.EDU -> {
            // EDU supports only SLIDE_UP_SHEET, as canShowItem requires; any other style is
            // reported and nothing is shown.
            if (displayStyleType == EduDisplayType.SLIDE_UP_SHEET) {
                // A var, because each optional button setter returns a builder that replaces this
                // reference.
                var alertDialog: flipboard.gui.AlertDialogBuilder = flipboard.gui.AlertDialogBuilder.createFromText(activity,
                    actionTitle,
                    description
                )
                    .setOnDismiss { logExitEvent(this, acceptedAction) }

                // The secondary button is added only for a non-empty close title and gets no
                // handler here.
                closeButtonTitle?.let {
                    if (it.isNotEmpty())
                        alertDialog = alertDialog.setSecondaryText(it)
                }

                // The primary button needs a non-empty title and an accept action; without either,
                // the sheet has no accept path and acceptedAction stays false.
                acceptButtonTitle?.let {
                    if (it.isNotEmpty() && acceptButtonAction != null)
                        alertDialog = alertDialog.setPrimaryText(it) {
                            // -1 is what the callback receives as pageNum for a sheet accept.
                            performAction(activity, acceptButtonAction, actionValue, -1, callback)
                            acceptedAction = true
                        }
                }
                alertDialog.show()

                logEnterEvent(this)
            } else {
                reportError(IllegalStateException("Given display style not supported for EDU ${displayStyleType}"))
            }
        }
    }
}
