/*
 * Runs first-launch tasks: startup dialogs, a delayed device-compatibility warning, seeding the
 * default sections, and first-launch usage tracking. showStartupDialogs shows at most one of two
 * dialogs, an invite dialog or a smart-link dialog, each triggered by a one-shot flag that is
 * cleared before showing. Every path then schedules the compatibility check, 300 ms after a dialog
 * is dismissed or 1500 ms when no dialog is shown. accountCheckRunning stops a second check from
 * being queued, and shouldWarnFor throttles the warning through timestamps kept in shared
 * preferences. The track methods build UsageEvents whose method field comes from resolveMethodData
 * or from the sign-in result.
 */
package app.ui

import aj.FirstLaunchSections
import android.content.SharedPreferences
import app.carousel.SectionFetcher
import android.text.format.DateUtils
import androidx.fragment.app.DialogFragment
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.util.SignInUtil.SignInCredential
import flipboard.util.SignInUtil.SignInMethod
import hi.ConfirmDialog
import dialog.DialogCallback
import app.R.string as StringRes

object FirstLaunchHelper {
    /**
     * Set to true when a check is scheduled. Only CompatCheckCallback resets it, and only when the
     * activity is no longer active, so otherwise later scheduling calls do nothing.
     */
    private var accountCheckRunning: Boolean = false

    /**
     * Show account warning at most once a day, and show same type message at most once every week
     */
    private fun shouldWarnFor(warnType: String): Boolean {
        // Applies two throttles, one per type for a week and one across all types for a day, and a
        // stored 0 means never warned. For example, a "compat" warning 3 days ago blocks, and so
        // does any other type warned 2 hours ago through warned_last.
        val now = System.currentTimeMillis()
        val lastWarnedForType = FlipboardManager.instance.sharedPreferences().getLong("warned_$warnType", 0)
        if (lastWarnedForType > 0 && now < lastWarnedForType + DateUtils.WEEK_IN_MILLIS) {
            return false
        }
        val lastWarned = FlipboardManager.instance.sharedPreferences().getLong("warned_last", 0)
        if (lastWarned > 0 && now < lastWarned + DateUtils.DAY_IN_MILLIS) {
            return false
        }

        // Both timestamps are written only on the true path, so a true result already uses up the
        // day and week slots before anything is shown.
        val editor = FlipboardManager.instance.sharedPreferences().edit()
        editor.putLong("warned_last", now)
        editor.putLong("warned_$warnType", now)
        editor.apply()

        return true
    }

    /**
     * FlipboardManager runs this after the scheduled delay, and it uses the activity captured when
     * the check was scheduled.
     */
    private class CompatCheckCallback constructor(private val activity: FlipboardActivity) : Function0<Unit> {
        override fun invoke() {
            // When the activity has gone inactive, nothing is shown and the guard is cleared so a
            // later call can schedule again.
            if (!activity.isActive) {
                accountCheckRunning = false
                return
            }

            // Because of &&, shouldWarnFor runs only for an incompatible setup, so compatible
            // devices never use up the warning slots.
            if (!FlipboardManager.instance.hasCompatibleSetup() && shouldWarnFor("compat")) {
                ConfirmDialog().apply {
                    negative(StringRes.dismissButton)
                    message(StringRes.incompatibleDeviceText)
                }.show(activity.supportFragmentManager, "incompatible")
            }

        }
    }

    private fun scheduleCompatCheck(activity: FlipboardActivity, delayMs: Long) {
        if (accountCheckRunning) {
            return
        }

        accountCheckRunning = true
        FlipboardManager.instance.scheduleAccountCheck(delayMs, CompatCheckCallback(activity))
    }

    @JvmStatic
    fun showStartupDialogs(flipboardActivity: FlipboardActivity) {
        val intent = flipboardActivity.intent
        // The extra is removed so that showing this intent again does not bring the invite dialog
        // back.
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            intent.removeExtra("extra_show_invite_dialog")
            ConfirmDialog().apply {
                title(StringRes.inviteDialogTitle)
                message(StringRes.inviteDialogText)
                negative(StringRes.dismissButton)
                // The dialog cannot be cancelled. Its callback schedules the compat check with a
                // 300 ms delay, and opens the invited magazine when an invite link started the app.
                cancelable(false)
                callback(object : DialogCallback() {
                    override fun onClick(dialog: DialogFragment) {
                        scheduleCompatCheck(flipboardActivity, 300)
                        // The invited section is opened only when the intent carries an invite
                        // URL.
                        intent.getStringExtra("extra_invite_url")?.let { SectionFetcher.openInvite(flipboardActivity, it) }
                    }
                })
            }.show(flipboardActivity.supportFragmentManager, "account_required")
        } else {
            val smartlinkMessageKey = "show_firstlaunch_smartlink_message"
            val prefs: SharedPreferences = FlipboardManager.instance.sharedPreferences()
            // The flag is removed before the dialog is shown, so the message appears at most once
            // even if the dialog is never dismissed.
            if (prefs.getBoolean(smartlinkMessageKey, false)) {
                val edit = FlipboardManager.instance.sharedPreferences().edit()
                edit.remove(smartlinkMessageKey)
                edit.apply()
                ConfirmDialog().apply {
                    title(StringRes.smartlinkDialogTitle)
                    message(StringRes.smartlinkDialogText)
                    negative(StringRes.dismissButton)
                    cancelable(false)
                    callback(object : DialogCallback() {
                        override fun onClick(dialog: DialogFragment) {
                            scheduleCompatCheck(flipboardActivity, 300)
                        }
                    })
                }.show(flipboardActivity.supportFragmentManager, "smartlink_message")
            } else {
                // When no startup dialog is shown, the compatibility check waits longer before
                // running.
                scheduleCompatCheck(flipboardActivity, 1500)
            }
        }
    }

    fun syncFirstRunSections() {
        // A missing config or a missing section list means nothing is added.
        val config = FirstLaunchSections.config() ?: return
        val sections = config.TopicPickerDefaultSections ?: return
        val userService = FlipboardManager.instance.userService()
        val sectionCount = sections.size
        // Sections are added in list order, and the fourth argument is true only for the last one.
        // With 3 sections, only index 2 passes true.
        sections.forEachIndexed { index, firstRunSection ->
            userService.addSection(Section(firstRunSection, firstRunSection.title), -2, true, index == sectionCount - 1, "firstlaunch", null, null)
        }
    }

    fun showNoNetworkDialog(flipboardActivity: FlipboardActivity): Boolean {
        // Returns true after showing the dialog when offline. When online it shows nothing and
        // returns false.
        if (!FlipboardManager.instance.networkStatus().isOnline) {
            val confirmDialog = ConfirmDialog()
            confirmDialog.title(StringRes.noNetworkTitle)
            confirmDialog.message(StringRes.noNetworkText)
            confirmDialog.negative(StringRes.dismissButton)
            confirmDialog.show(flipboardActivity.supportFragmentManager, "no_network")
            return true
        }
        return false
    }

    fun createFirstLaunchEvent(action: EventAction): UsageEvent {
        // The session count picks the values. A count of 2 reports new_user and any other count
        // asks resolveMethodData. nav_from is home_carousel only when the count is 3.
        val count = SessionCounter.count()
        val event = UsageEvent.create(action, EventCategory.firstlaunch)
        event[CommonEventData.type] = EventDataType.category_selector

        val method: MethodEventData = if (count == 2) MethodEventData.new_user else resolveMethodData()
        event[CommonEventData.method] = method
        event[CommonEventData.nav_from] = if (count == 3) "home_carousel" else "firstlaunch"
        return event
    }

    fun resolveMethodData(): MethodEventData {
        val userService = FlipboardManager.instance.userService()
        // A signed-out user gives unknown, and a signed-in user is either anonymous_user or
        // existing_user.
        return if (userService.isSignedIn) {
            if (userService.isAnonymous()) {
                MethodEventData.anonymous_user
            } else {
                MethodEventData.existing_user
            }
        } else {
            MethodEventData.unknown
        }
    }

    fun trackEnter(isContinue: Boolean, page: String, navFrom: String) {
        val event = UsageEvent.create(EventAction.enter, EventCategory.firstlaunch)
        // When isContinue is true, navFrom is ignored and the method is forced to unknown, the
        // same rule used in trackExit and trackSignInTap.
        event[CommonEventData.nav_from] = if (isContinue) "continue" else navFrom
        event[CommonEventData.method] = if (isContinue) MethodEventData.unknown else FirstLaunchHelper.resolveMethodData()
        event[CommonEventData.type] = EventDataType.connect
        event[CommonEventData.url] = page
        event.submit(true)
    }

    fun trackExit(isContinue: Boolean, page: String, navFrom: String, signInMethod: SignInMethod?,
                  isExistingUser: Boolean, credential: SignInCredential?, result: Int) {
        val event = UsageEvent.create(EventAction.exit, EventCategory.firstlaunch)
        event[CommonEventData.nav_from] = if (isContinue) "continue" else navFrom
        // A result of 0 reports the method the same way trackEnter does. Any other result reports
        // existing_user or new_user from isExistingUser.
        val method = if (result == 0) {
            if (isContinue) MethodEventData.unknown else FirstLaunchHelper.resolveMethodData()
        } else {
            if (isExistingUser) MethodEventData.existing_user else MethodEventData.new_user
        }
        event[CommonEventData.method] = method
        event[CommonEventData.target_id] = signInMethod
        event[CommonEventData.type] = EventDataType.connect
        event[CommonEventData.success] = result
        // Smart Lock details are added only for result 1 with an available credential, and
        // item_type tells a saved credential apart from a sign-in hint.
        if (result == 1 && credential != null && credential.isAvailable()) {
            event[CommonEventData.partner_id] = "smartlock"
            event[CommonEventData.item_type] = if (credential.isSavedCredential()) "saved_credential" else "sign_in_hint"
        }
        val urlKey = CommonEventData.url
        event[urlKey] = page
        // After a successful existing-user sign-in, the stored section id and refer url are added
        // and the stored url replaces page. All four stored values are then cleared, so they are
        // reported only once.
        if (result == 1 && isExistingUser) {
            val sectionId = FirstLaunchSections.sectionId()
            if (sectionId != null) {
                event[CommonEventData.section_id] = sectionId
            }
            val url = FirstLaunchSections.url()
            if (url != null) {
                event[urlKey] = url
            }
            val referUrl = FirstLaunchSections.referUrl()
            if (referUrl != null) {
                event[CommonEventData.refer_url] = referUrl
            }
            FirstLaunchSections.setSectionId(null)
            FirstLaunchSections.setUrl(null)
            FirstLaunchSections.setReferUrl(null)
            FirstLaunchSections.setSignInSource(null)
        }
        event.submit()

        // The Adjust event is sent only when result is 1 and the user is new.
        if (!isExistingUser && result == 1) {
            Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
        }
    }

    fun trackSignInTap(isContinue: Boolean, navFrom: String, signInMethod: SignInMethod) {
        val event = UsageEvent.create(EventAction.tap_action, EventCategory.firstlaunch)
        event[CommonEventData.nav_from] = if (isContinue) "continue" else navFrom
        event[CommonEventData.method] = if (isContinue) MethodEventData.unknown else FirstLaunchHelper.resolveMethodData()
        event[CommonEventData.target_id] = signInMethod
        event[CommonEventData.type] = EventDataType.connect
        event.submit()
    }
}
