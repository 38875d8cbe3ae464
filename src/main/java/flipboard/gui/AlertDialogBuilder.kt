/*
 * Builds bottom-sheet alert dialogs. The companion factories create a builder, fill the title and
 * description of an AlertDialogContentView, set it as the content of a CancelableBottomSheetDialog
 * and apply the drag and cancel flags. The returned builder then adds the primary and secondary
 * buttons and the dismiss and cancel listeners through chained calls, before show displays the
 * dialog.
 */
package flipboard.gui

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.View
import helpers.getStringOrNull
import app.util.setTextOrHide

/**
 * The constructor is private, so instances come only from the companion factories, which also
 * attach the content view to the dialog.
 */
class AlertDialogBuilder private constructor(private val activity: Activity) {

    private val dialog = CancelableBottomSheetDialog(activity)
    private val contentView = AlertDialogContentView(activity)

    /**
     * Runs the primary button's action in code, without a tap.
     */
    fun performPrimaryClick() {
        contentView.actionButtonPrimary.performAction()
    }

    fun setOnDismiss(onDismiss: () -> Unit): AlertDialogBuilder {
        dialog.setOnDismissListener { onDismiss() }
        return this
    }

    fun setOnCancel(onCancel: () -> Unit): AlertDialogBuilder {
        dialog.setOnCancelListener { onCancel() }
        return this
    }

    fun setPrimaryAction(actionPrimaryResId: Int, onPrimaryActionClick: () -> Unit = {}): AlertDialogBuilder {
        val primaryActionText = activity.getString(actionPrimaryResId)
        return setPrimaryText(primaryActionText, onPrimaryActionClick)
    }

    /**
     * Makes the button visible and replaces any earlier click listener; a click calls dismiss on
     * the dialog before it runs the callback.
     */
    fun setPrimaryText(actionPrimaryText: CharSequence, onPrimaryActionClick: () -> Unit): AlertDialogBuilder {
        contentView.actionButtonPrimary.visibility = View.VISIBLE
        contentView.actionButtonPrimary.text = actionPrimaryText
        contentView.actionButtonPrimary.setOnClickListener {
            dialog.dismiss()
            onPrimaryActionClick()
        }
        return this
    }

    fun setSecondaryAction(actionSecondaryResId: Int, onSecondaryActionClick: () -> Unit = {}): AlertDialogBuilder {
        val secondaryActionText = activity.getString(actionSecondaryResId)
        return setSecondaryText(secondaryActionText, onSecondaryActionClick)
    }

    /**
     * Follows the same rules as the primary button, with an empty callback by default.
     */
    fun setSecondaryText(actionSecondaryText: CharSequence, onSecondaryActionClick: () -> Unit = {}): AlertDialogBuilder {
        contentView.actionButtonSecondary.visibility = View.VISIBLE
        contentView.actionButtonSecondary.text = actionSecondaryText
        contentView.actionButtonSecondary.setOnClickListener {
            dialog.dismiss()
            onSecondaryActionClick()
        }
        return this
    }

    fun show() {
        // Skipped while the activity is finishing, so no dialog is opened on an activity that is
        // closing.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    /**
     * Changes only the primary button's label and, unlike the setters, does not return the builder
     * for chaining.
     */
    fun setPrimaryLabel(label: CharSequence) {
        contentView.actionButtonPrimary.updateLabel(label)
    }

    companion object {
        /**
         * Resolves the string resources and delegates to createFromText; descriptionResId defaults
         * to 0 and is resolved through getStringOrNull.
         */
        fun createFromResource(activity: Activity,
                               titleResId: Int, descriptionResId: Int = 0,
                               draggable: Boolean = true,
                               cancelable: Boolean = true,
                               clickableLinks: Boolean = false): AlertDialogBuilder {
            val title = activity.getString(titleResId)
            val description = activity.getStringOrNull(descriptionResId)
            return createFromText(activity, title, description, draggable, cancelable, clickableLinks)
        }

        fun createFromText(
                activity: Activity,
                title: CharSequence?,
                description: CharSequence? = null,
                draggable: Boolean = true,
                cancelable: Boolean = true,
                clickableLinks: Boolean = false): AlertDialogBuilder {
            val alertDialogBuilder = AlertDialogBuilder(activity)
            alertDialogBuilder.contentView.titleTextView.setTextOrHide(title)
            alertDialogBuilder.contentView.descriptionTextView.setTextOrHide(description)
            // LinkMovementMethod makes links in the description text respond to taps.
            if (clickableLinks) {
                alertDialogBuilder.contentView.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
            }
            alertDialogBuilder.dialog.setContentView(alertDialogBuilder.contentView)
            alertDialogBuilder.dialog.setDraggable(draggable)
            alertDialogBuilder.dialog.setCancelable(cancelable)
            return alertDialogBuilder
        }
    }
}
