package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen

import async.Observables

import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.app.FeedbackHelper
import flipboard.app.GdprManager
import flipboard.preference.DataUsagePreferenceFragment
import flipboard.preference.DisplayModePreferenceFragment
import flipboard.preference.FLCheckBoxPreference
import flipboard.preference.FLPreference
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.StoragePreferences
import flipboard.service.FlipboardManager
import flipboard.service.AppSettings
import flipboard.service.EditionManager
import flipboard.service.SharedPreferencesProvider
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ProfileNavigator
import flipboard.util.ThemeManager

import helpers.LegalLinks
import helpers.PersonalizationHelper
import helpers.setTitleFromResource

import reactive.EmptySubscriber
import reactive.ResultWrapper

import res.StringRes

/**
 * Builds the settings screen entirely in code. Each add*Section call appends one category to a
 * shared root, so the call order in onCreatePreferences is the on-screen order.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly, so an
     * inline lambda could be collected and stop firing. The same instance must be passed to
     * unregister, or it stays registered.
     */
    private val preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            onSharedPreferenceChanged(prefs, key)
        }

    /**
     * The keys given here must match the ones checked in onSharedPreferenceChanged, or cache and
     * data-usage summaries stop refreshing.
     */
    private fun addCacheSection(root: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.L0(StringRes.settings_data_category)
        category.y0(false)
        root.T0(category)

        // Lines above use the fragment's nullable context property. From here on this non-null
        // local shadows it.
        val context = requireContext()

        val reduceDataUsage = Preference(context)
        reduceDataUsage.A0("pref_key_reduce_data_usage")
        reduceDataUsage.G0(false)
        reduceDataUsage.L0(StringRes.settings_reduce_data_usage)
        reduceDataUsage.I0(DataUsagePreferenceFragment.summaryResId())
        reduceDataUsage.v0(DataUsagePreferenceFragment::class.java.name)
        reduceDataUsage.y0(false)
        category.T0(reduceDataUsage)

        val cacheLocation = FLPreference(context)
        cacheLocation.A0("pref_key_content_cache")
        cacheLocation.G0(false)
        cacheLocation.L0(StringRes.settings_content_cache)
        cacheLocation.J0(StoragePreferences.cacheSummary())
        cacheLocation.v0(StoragePreferences::class.java.name)
        cacheLocation.setFeatureId("550")
        cacheLocation.y0(false)
        category.T0(cacheLocation)
    }

    private fun addSocialSection(root: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.L0(StringRes.settings_social_category)
        category.y0(false)
        root.T0(category)

        val context = requireContext()

        val mutedAuthor = Preference(context)
        mutedAuthor.L0(StringRes.settings_muted_authors)
        mutedAuthor.J0(mutedAuthorsSummary)
        mutedAuthor.setOnPreferenceClickListener { MutedAuthorPreference ->
            onMutedAuthorsClick(context, mutedAuthor, MutedAuthorPreference)
        }
        mutedAuthor.y0(false)
        category.T0(mutedAuthor)

        val blockedUsers = Preference(context)
        blockedUsers.L0(StringRes.settings_blocked_users)
        blockedUsers.intent = Intent(context, ManageBlockedUsersActivity::class.java)
        blockedUsers.y0(false)
        category.T0(blockedUsers)

        // Only offered under that activity type, because onPersonalizeClick casts activity to it
        // without a check.
        if (activity is FlipboardActivity && PersonalizationHelper.isAvailable()) {
            val permissions = Preference(context)
            permissions.L0(StringRes.settings_personalize)
            permissions.setOnPreferenceClickListener { preference -> onPersonalizeClick(preference) }
            permissions.y0(false)
            category.T0(permissions)
        }


        val contentGuide = FLPreference(context)
        contentGuide.L0(StringRes.settings_content_guide)
        contentGuide.setFeatureId("394")
        contentGuide.setOnPreferenceClickListener { thisApplyPreference -> onContentGuideClick(context, contentGuide, thisApplyPreference) }

        // Keeps the summary in step with edition changes from anywhere, not only the picker below.
        // Delivery is on the main thread because the handler updates a preference.
        Observables.onMainThread(EditionManager.editionChanges()).D { edition ->
            onContentGuideEditionChanged(contentGuide, edition)
        }.a(EmptySubscriber())

        contentGuide.y0(false)
        category.T0(contentGuide)
    }

    /**
     * The wording depends on the count. 0 gives the "none" string, 1 the singular format, and any
     * other value the plural format with the count, e.g. 5 fills the plural format with 5. A
     * negative count would also take the plural branch.
     */
    private val mutedAuthorsSummary: String
        get() {
            val muteCount = FlipboardManager.getInstance().currentUser().mutingData().state.getMuteCount()
            return when (muteCount) {
                0 -> {
                    getString(StringRes.settings_muted_authors_none)
                }
                1 -> {
                    getString(StringRes.settings_muted_authors_singular_format, 1)
                }
                else -> {
                    getString(StringRes.settings_muted_authors_plural_format, muteCount)
                }
            }
        }

    private fun onMutedAuthorsClick(
        context: Context, thisApplyPreference: Preference,
        muteActivityPreference: Preference
    ): Boolean {
        val flipboardActivity = activity as? FlipboardActivity

        // Nothing opens when the host is not that activity type. The callback re-reads the summary
        // whatever the request code, result code or data.
        flipboardActivity?.startActivityForResultWithCallback(
            Intent(
                context,
                MuteActivity::class.java
            ), 1338
        ) { requestCode, resultCode, data ->
            onMuteActivityResult(thisApplyPreference, requestCode, resultCode, data)
        }
        return true
    }


    private fun onMuteActivityResult(
        mutedAuthorPreference: Preference,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        mutedAuthorPreference.J0(mutedAuthorsSummary)
    }

    private fun onPersonalizeClick(unused: Preference): Boolean {
        val activity = activity as FlipboardActivity
        PersonalizationHelper.show(activity, "settings")
        // Returning false reports the click as not handled to the preference library.
        return false
    }

    /**
     * Falls back to the "none" string when no edition is current.
     */
    private val contentGuideSummary: String
        get() {
            val configEdition = EditionManager.currentEdition()
            return configEdition?.displayName ?: getString(StringRes.settings_content_guide_none)
        }

    private fun onContentGuideClick(context: Context, contentGuidePreference: FLPreference, thisApplyPreference: Preference): Boolean {
        EditionManager.showEditionPicker(context) { contentGuidePreference.J0(contentGuideSummary) }
        return true
    }

    private fun onContentGuideEditionChanged(contentGuidePreference: FLPreference, resultWrapper: ResultWrapper<*>) {
        contentGuidePreference.J0(contentGuideSummary)
    }

    private fun addDisplaySection(root: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.L0(StringRes.settings_display_category)
        category.y0(false)
        root.T0(category)

        // Display mode is left out in limited mode and when the mode is fixed. Later lookups by
        // its key tolerate its absence.
        if (!FlipboardManager.getInstance().isLimitedMode() && !FlipboardManager.getInstance().isDisplayModeFixed()) {
            val displayMode = Preference(context)
            displayMode.A0("pref_key_display_mode")
            displayMode.G0(false)
            displayMode.L0(StringRes.settings_display_mode)
            displayMode.I0(DisplayModePreferenceFragment.summaryResId())
            displayMode.v0(DisplayModePreferenceFragment::class.java.name)
            displayMode.y0(false)
            category.T0(displayMode)
        }

        val displayTheme = Preference(context)
        displayTheme.A0("pref_key_display_theme")
        displayTheme.G0(false)
        displayTheme.L0(StringRes.settings_display_theme)
        displayTheme.I0(ThemeManager.currentTheme().displayNameResId)
        displayTheme.v0(DisplayThemeFragment::class.java.name)
        displayTheme.y0(false)
        category.T0(displayTheme)

        val fullScreen = FLCheckBoxPreference(requireContext())
        fullScreen.A0("fullscreen")
        fullScreen.L0(StringRes.settings_fullscreen)
        fullScreen.setDefaultValue(false)
        fullScreen.setFeatureId("549")
        fullScreen.setOnPreferenceClickListener { thisApplyPreference -> onFullscreenClick(thisApplyPreference) }
        fullScreen.y0(false)
        category.T0(fullScreen)
    }

    /**
     * The preference library runs the checkbox's own toggle before this click listener, so the new
     * "fullscreen" value is already stored when the activity is updated.
     */
    private fun onFullscreenClick(thisApplyPreference: Preference): Boolean {
        val flipboardActivity = activity as? FlipboardActivity
        flipboardActivity?.updateFullscreen()
        return true
    }

    /**
     * Outside debug builds neither the category nor any of its rows is added.
     */
    private fun addDebugSection(root: PreferenceScreen) {
        if (!FlipboardManager.getInstance().isDebugBuild()) {
            return
        }

        val category = PreferenceCategory(context)
        category.L0(StringRes.settings_debug_category)
        category.y0(false)
        root.T0(category)


        val tools = Preference(context)
        tools.M0("Tools")
        tools.v0(DeveloperSettingsFragment::class.java.name)
        tools.y0(false)
        category.T0(tools)


        val education = Preference(context)
        education.M0("Edu & Hints")
        education.v0(EduHintsSettingsFragment::class.java.name)
        education.y0(false)
        category.T0(education)

        val ads = Preference(context)
        ads.M0("Ads")
        ads.v0(DebugSettingsFragment2::class.java.name)
        ads.y0(false)
        category.T0(ads)

        val labs = Preference(context)
        labs.M0("Labs")
        labs.v0(DebugSettingsFragment::class.java.name)
        labs.y0(false)
        category.T0(labs)

        val experiments = Preference(context)
        experiments.M0("Experiments")
        experiments.v0(FtvOverrideFragment::class.java.name)
        experiments.y0(false)
        category.T0(experiments)

        val logs = Preference(context)
        logs.M0("Debug Logs")
        logs.v0(LogFlagsFragment::class.java.name)
        logs.y0(false)
        category.T0(logs)
    }

    private fun addNotificationsSection(root: PreferenceScreen) {
        val context = requireContext()

        val category = FLPreferenceCategory(context)
        category.setHideTitle(true)
        category.y0(false)
        root.T0(category)

        // This row appears only when both the grouped config and the user's notification settings
        // are non-null.
        if (AppSettings.config().getPushNotificationSettingsGrouped() != null &&
            FlipboardManager.getInstance().currentUser().notificationSettings() != null
        ) {
            val notifications = FLPreference(context)
            notifications.L0(StringRes.settings_notifications)
            notifications.v0(FeedLinkNavigator::class.java.name)
            notifications.setFeatureId("537")
            notifications.y0(false)
            category.T0(notifications)
        }

        val storyRater = Preference(context)
        storyRater.L0(StringRes.settings_story_rater)
        storyRater.v0(StoryRaterSettingsFragment::class.java.name)
        storyRater.y0(false)
        category.T0(storyRater)

        // Feedback takes precedence. At most one of the feedback and GDPR rows is shown, and
        // neither when both are off.
        if (FeedbackHelper.isEnabled()) {
            val feedback = Preference(context)
            feedback.L0(StringRes.settings_feedback)
            feedback.setOnPreferenceClickListener { thisApplyPreference -> onFeedbackClick(thisApplyPreference) }
            feedback.y0(false)
            category.T0(feedback)
        } else if (GdprManager.isEnabled()) {
            val beta = Preference(context)
            beta.L0(StringRes.settings_gdpr)
            beta.setOnPreferenceClickListener { thisApplyPreference -> onBetaClick(thisApplyPreference) }
            beta.y0(false)
            category.T0(beta)
        }
    }

    private fun onFeedbackClick(thisApplyPreference: Preference): Boolean {
        val flipboardActivity = activity as? FlipboardActivity
        flipboardActivity?.let { FeedbackHelper.show(it) }
        return true
    }

    private fun onBetaClick(thisApplyPreference: Preference): Boolean {
        val flipboardActivity = activity as? FlipboardActivity
        flipboardActivity?.let { GdprManager.showSettings(it) }
        return true
    }

    /**
     * A null key is ignored. Since Android R, clear() notifies with a null key, so a clear does
     * not refresh any summary here.
     */
    private fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        if (key != null) {
            when (key) {
                // Sync data cache prefs
                "cache_size", "cache_location" -> {
                    // Lookups use the keys assigned in the add*Section methods. ?. skips rows that
                    // were never built, e.g. display mode in limited mode.
                    q0("pref_key_content_cache")?.J0(StoragePreferences.cacheSummary())
                }

                "mobile_data" -> {
                    q0("pref_key_reduce_data_usage")?.I0(DataUsagePreferenceFragment.summaryResId())
                }

                "pref_key_ngl_toggle" -> {
                    q0("pref_key_display_mode")?.I0(DisplayModePreferenceFragment.summaryResId())
                }
                "pref_key_day_night_mode" -> {
                    q0("pref_key_display_theme")?.I0(ThemeManager.currentTheme().displayNameResId)
                }
            }
        }
    }

    /**
     * createAccount chooses between the sign-up and the log-in flow of the same login screen.
     */
    private fun showLoginDialog(createAccount: Boolean) {
        val flipboardActivity = activity as? FlipboardActivity
        flipboardActivity?.let {
            AccountLoginActivity.startLogin(
                    it, "settings", null, createAccount, false, false, false, false, 1337) { result ->
                val context = this@SettingsFragment.context
                if (context != null && result.succeeded()) {
                    // Start over from the launch screen in a fresh task
                    val intent = LaunchActivity.createIntent(context, "settings")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            }
        }
    }

    private fun addAboutSection(root: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.L0(StringRes.settings_about_category)
        category.y0(false)
        root.T0(category)

        val terms = Preference(context)
        terms.L0(StringRes.settings_terms)
        terms.setOnPreferenceClickListener { onTermsClick(it) }
        terms.y0(false)
        category.T0(terms)

        val about = Preference(context)
        about.L0(StringRes.settings_about)
        // The summary joins the prefix with "version, build". For example, versionName 7.1 and
        // build 4020 give "<prefix> 7.1, 4020".
        val year = getString(StringRes.settings_about_summary_prefix)
        val appSettings = FlipboardManager.getInstance()
        val version = appSettings.versionName() + ", " + appSettings.buildNumber()
        about.J0("$year $version")
        about.intent = Intent(about.context, AboutActivity::class.java)
        about.y0(false)
        category.T0(about)

        val policy = Preference(context)
        policy.L0(StringRes.settings_privacy_policy)
        policy.setOnPreferenceClickListener { thisApplyPreference -> onPrivacyPolicyClick(policy, thisApplyPreference) }
        policy.y0(false)
        category.T0(policy)
    }

    private fun onTermsClick(thisApplyPreference: Preference): Boolean {
        val activity = activity
        activity?.let { LegalLinks.openTerms(it) }
        return true
    }

    private fun onPrivacyPolicyClick(thisApplyPreference: Preference, policy: Preference): Boolean {
        val context = thisApplyPreference.context
        ProfileNavigator.openWebPage(context, getString(StringRes.settings_privacy_policy), AppSettings.config().getPrivacyPolicyURLString(), "settings")
        return true
    }

    private fun addAccountSection(root: PreferenceScreen) {
        val context = requireContext()

        val category = FLPreferenceCategory(context)
        category.setHideTitle(true)
        category.y0(false)
        root.T0(category)

        // Anonymous users in limited mode get this untitled category with no rows.
        if (FlipboardManager.getInstance().currentUser().isAnonymous()) {
            if (!FlipboardManager.getInstance().isLimitedMode()) {
                val login = Preference(context)
                login.L0(StringRes.settings_log_in)
                login.I0(StringRes.settings_log_in_summary)
                login.setOnPreferenceClickListener { onLogInClick(it) }
                login.y0(false)
                category.T0(login)

                val signUp = Preference(context)
                signUp.L0(StringRes.settings_sign_up)
                signUp.I0(StringRes.settings_sign_up_summary)
                signUp.setOnPreferenceClickListener { onSignUpClick(it) }
                signUp.y0(false)
                category.T0(signUp)

                val resetData = Preference(context)
                resetData.L0(StringRes.settings_reset_data)
                resetData.setOnPreferenceClickListener { onResetDataClick(context, resetData) }
                resetData.y0(false)
                category.T0(resetData)
            }
        } else {
            val managedAccount = Preference(context)
            managedAccount.L0(StringRes.settings_account)
            managedAccount.v0(AccountSettingsFragment::class.java.name)
            managedAccount.y0(false)
            category.T0(managedAccount)

            val updateInfo = Preference(context)
            updateInfo.L0(StringRes.settings_update_account)
            updateInfo.intent = Intent(context, UpdateAccountActivity::class.java)
            updateInfo.y0(false)
            category.T0(updateInfo)
        }
    }

    private fun onSignUpClick(thisApplyPreference: Preference): Boolean {
        showLoginDialog(true)
        return true
    }

    private fun onLogInClick(thisApplyPreference: Preference): Boolean {
        showLoginDialog(false)
        return true
    }

    private fun onResetDataClick(context: Context, resetData: Preference): Boolean {
        // The enter event goes out before the dialog is shown and is paired with the exit event
        // below under the same type.
        val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
        enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
        enterEvent.submit(true)

        // A captured var shared by both lambdas below, so the exit event can report the choice:
        // success is 1 after the confirm button, 0 for cancel or any other way out.
        var positiveButtonTapped = false
        val dialog = a7.b_2(context)
        dialog.setTitleFromResource(StringRes.reset_data_dialog_title)
        dialog.f(StringRes.reset_data_dialog_message)
        dialog.setPositiveButton(StringRes.reset_data_dialog_confirm) { _, _ ->
            positiveButtonTapped = true
            FlipboardManager.getInstance().resetDataAndSettings(activity)
        }
        dialog.setNegativeButton(StringRes.cancel_button, null)
        dialog.K { _ ->
            val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
            exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
            exitEvent.set(UsageEvent.CommonEventData.success, if (positiveButtonTapped) 1 else 0)
            exitEvent.submit(true)
        }
        dialog.t()
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any preference is created, so keyed rows read and write this file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val root = preferenceManager.createPreferenceScreen(context)

        addAccountSection(root)
        addNotificationsSection(root)
        addDisplaySection(root)
        addSocialSection(root)
        addCacheSection(root)
        addAboutSection(root)
        addDebugSection(root)

        a4(root)
    }

    override fun i2(savedInstanceState: Bundle?) {
        super.i2(savedInstanceState)
        // Both stores are watched, so a matching key changed in either one refreshes the visible
        // summaries.
        SharedPreferencesProvider.settingsPreferences().registerOnSharedPreferenceChangeListener(preferenceListener)
        SharedPreferencesProvider.appPreferences().registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun n2() {
        SharedPreferencesProvider.settingsPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener)
        SharedPreferencesProvider.appPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.n2()
    }

    companion object
}
