package flipboard.gui.section

import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.R
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.ToastHelper
import flipboard.model.Invite
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import hj.StringFormatter
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Asks whether to join the magazine the invite is for; joining makes the user a contributor on
 * the content server. The callback gets true once joined, false when declined or failed.
 */
fun showJoinDialog(activity: FlipboardActivity, section: Section, invite: Invite, onResult: (Boolean) -> Unit) {
    var answered = false
    fun finish(joined: Boolean) {
        if (answered) return
        answered = true
        onResult(joined)
    }

    val dialog: AlertDialog = MaterialAlertDialogBuilder(activity)
            .setTitle(invite.title)
            .setMessage(StringFormatter.format(activity.getString(R.string.invite_description_format), invite.authorDisplayName, invite.title))
            .setPositiveButton(R.string.invite_accept) { _, _ -> join(activity, section, ::finish) }
            .setNegativeButton(R.string.invite_dismiss) { _, _ -> finish(false) }
            .setOnCancelListener { finish(false) }
            .create()
    dialog.show()
}

/** Posts the join; on success the user is a contributor of the section. */
private fun join(activity: FlipboardActivity, section: Section, onResult: (Boolean) -> Unit) {
    val user = FlipboardManager.instance.user
    FlipboardManager.instance.flapClient
            .post("/users/${user.uid}/contributorships", mapOf("sectionId" to section.remoteId), Map::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.magazine)
                        .set(UsageEvent.CommonEventData.section_id, section.sectionId())
                        .set(UsageEvent.CommonEventData.type, "join_magazine")
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()
                onResult(true)
            }, {
                ToastHelper.showError(activity, activity.getString(R.string.section_cover_invite_error))
                onResult(false)
            })
}

/**
 * A user without an account signs in first; once signed in, onSignedIn continues (to the join
 * dialog). Nothing more happens when the sign-in is abandoned.
 */
fun showJoinFlow(activity: FlipboardActivity, section: Section, invite: Invite, onSignedIn: () -> Unit) {
    AccountLoginActivity.startForResult(activity, "invite") { result ->
        if (result.isSuccess()) onSignedIn()
    }
}
