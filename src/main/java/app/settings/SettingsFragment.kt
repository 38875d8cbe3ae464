/*
 * Builds the main settings screen in code as a list of categories: account, notifications,
 * display, social, data, about and, in debug builds, developer links. Each entry opens a
 * sub-fragment or activity or runs a click handler. Summaries that depend on stored state are
 * computed once when the screen is built. Three things refresh them later: one listener on two
 * preference stores that maps changed keys to entries found by key, a subscription to edition
 * changes, and activity-result or picker callbacks. The listener and subscription are set up in
 * onCreate, after the screen exists, and torn down in onDestroy.
 */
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
import app.ui.setTitleFromResource

import app.rx.EmptySubscriber
import io.reactivex.disposables.Disposable
import app.rx.ResultWrapper

import app.R.string as StringRes

class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and
     * because the same instance must be passed to unregister in onDestroy.
     */
    private val preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            onSharedPreferenceChanged(prefs, key)
        }

    /** The content guide's summary follows edition changes until the fragment is destroyed. */
    private var editionChanges: Disposable? = null

    /**
     * Adds the data category: a reduce-data-usage entry and a content-cache entry, both
     * non-persistent links to sub-fragments whose summaries are kept current by key in
     * onSharedPreferenceChanged.
     */
    private fun addCacheSection(root: PreferenceScreen) {
        // The category is added to the root before its children, so it is already attached to the
        // preference manager when they are added to it.
        val category = PreferenceCategory(context)
        category.setTitle(StringRes.settings_data_category)
        category.isIconSpaceReserved = false
        root.addPreference(category)

        // From here on, context is this non-null local rather than the fragment's nullable
        // property used for the category above.
        val context = requireContext()

        val reduceDataUsage = Preference(context)
        // This key must match the lookup in onSharedPreferenceChanged, which refreshes the summary
        // when "mobile_data" changes.
        reduceDataUsage.key = "pref_key_reduce_data_usage"
        // Not persisted: the entry only opens DataUsagePreferenceFragment and shows a summary, so
        // it stores no value of its own.
        reduceDataUsage.isPersistent = false
        reduceDataUsage.setTitle(StringRes.settings_reduce_data_usage)
        reduceDataUsage.setSummary(DataUsagePreferenceFragment.summaryResId())
        reduceDataUsage.fragment = DataUsagePreferenceFragment::class.java.name
        reduceDataUsage.isIconSpaceReserved = false
        category.addPreference(reduceDataUsage)

        val cacheLocation = FLPreference(context)
        // Looked up by this key when "cache_size" or "cache_location" changes, to recompute the
        // cache summary.
        cacheLocation.key = "pref_key_content_cache"
        cacheLocation.isPersistent = false
        cacheLocation.setTitle(StringRes.settings_content_cache)
        cacheLocation.summary = StoragePreferences.cacheSummary()
        cacheLocation.fragment = StoragePreferences::class.java.name
        cacheLocation.setFeatureId("550")
        cacheLocation.isIconSpaceReserved = false
        category.addPreference(cacheLocation)
    }

    /**
     * Builds the social category. Two of its summaries change after the screen is built: muted
     * authors through an activity result, and content guide through both the edition subscription
     * and the picker callback.
     */
    private fun addSocialSection(root: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle(StringRes.settings_social_category)
        category.isIconSpaceReserved = false
        root.addPreference(category)

        val context = requireContext()

        val mutedAuthor = Preference(context)
        mutedAuthor.setTitle(StringRes.settings_muted_authors)
        // Computed once here; it is refreshed only after MuteActivity returns, through the
        // callback set in onMutedAuthorsClick.
        mutedAuthor.summary = mutedAuthorsSummary
        mutedAuthor.setOnPreferenceClickListener { preference ->
            onMutedAuthorsClick(context, mutedAuthor, preference)
        }
        mutedAuthor.isIconSpaceReserved = false
        category.addPreference(mutedAuthor)

        val blockedUsers = Preference(context)
        blockedUsers.setTitle(StringRes.settings_blocked_users)
        blockedUsers.intent = Intent(context, ManageBlockedUsersActivity::class.java)
        blockedUsers.isIconSpaceReserved = false
        category.addPreference(blockedUsers)

        // The entry exists only when the host is a FlipboardActivity, which is what lets
        // onPersonalizeClick use a hard cast.
        if (activity is FlipboardActivity && PersonalizationHelper.isAvailable()) {
            val personalize = Preference(context)
            personalize.setTitle(StringRes.settings_personalize)
            personalize.setOnPreferenceClickListener { preference -> onPersonalizeClick(preference) }
            personalize.isIconSpaceReserved = false
            category.addPreference(personalize)
        }


        // The content guide's summary is not set here; it is filled in by the subscription below
        // or by the picker callback.
        val contentGuide = FLPreference(context)
        contentGuide.setTitle(StringRes.settings_content_guide)
        contentGuide.setFeatureId("394")
        contentGuide.setOnPreferenceClickListener { preference -> onContentGuideClick(context, contentGuide, preference) }

        // Each emission recomputes the summary from EditionManager.currentEdition(); the emitted
        // value itself is not read. The Disposable is kept so that onDestroy can end the
        // subscription.
        editionChanges = Observables.onMainThread(EditionManager.editionChanges()).doOnNext { edition ->
            onContentGuideEditionChanged(contentGuide, edition)
        }.subscribeWith(EmptySubscriber())

        contentGuide.isIconSpaceReserved = false
        category.addPreference(contentGuide)
    }

    private val mutedAuthorsSummary: String
        get() {
            // Counts map to strings as follows: 0 gives the none text, 1 gives the singular format
            // with 1, and any other count, for example 5, gives the plural format with 5.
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
        context: Context, mutedAuthorPreference: Preference,
        preference: Preference
    ): Boolean {
        // When the host is not a FlipboardActivity nothing is launched, yet the click is still
        // reported as handled.
        val flipboardActivity = activity as? FlipboardActivity

        // 1338 is the request code passed along; the callback below refreshes the summary without
        // checking it or the result code.
        flipboardActivity?.startActivityForResultWithCallback(
            Intent(
                context,
                MuteActivity::class.java
            ), 1338
        ) { requestCode, resultCode, data ->
            onMuteActivityResult(mutedAuthorPreference, requestCode, resultCode, data)
        }
        return true
    }


    private fun onMuteActivityResult(
        mutedAuthorPreference: Preference,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Recomputes from the current mute count for any result, cancelled ones included, so the
        // summary matches whatever MuteActivity left behind.
        mutedAuthorPreference.summary = mutedAuthorsSummary
    }

    private fun onPersonalizeClick(unused: Preference): Boolean {
        // Hard cast: this is only reachable from the entry added under the FlipboardActivity check
        // in addSocialSection.
        val activity = activity as FlipboardActivity
        PersonalizationHelper.show(activity, "settings")
        return false
    }

    private val contentGuideSummary: String
        get() {
            val configEdition = EditionManager.currentEdition()
            // When currentEdition() returns null, the none text is shown instead of a display
            // name.
            return configEdition?.displayName ?: getString(StringRes.settings_content_guide_none)
        }

    private fun onContentGuideClick(context: Context, contentGuidePreference: FLPreference, preference: Preference): Boolean {
        // The picker callback refreshes the summary directly, in addition to any refresh from the
        // editionChanges subscription.
        EditionManager.showEditionPicker(context) { contentGuidePreference.summary = contentGuideSummary }
        return true
    }

    private fun onContentGuideEditionChanged(contentGuidePreference: FLPreference, resultWrapper: ResultWrapper<*>) {
        contentGuidePreference.summary = contentGuideSummary
    }

    /**
     * Builds the display category; the display-mode entry is conditional, while theme and
     * fullscreen are always added.
     */
    private fun addDisplaySection(root: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle(StringRes.settings_display_category)
        category.isIconSpaceReserved = false
        root.addPreference(category)

        // Skipped in limited mode or when the display mode is fixed; the listener's lookup of
        // "pref_key_display_mode" then finds nothing, and its ?. does nothing.
        if (!FlipboardManager.getInstance().isLimitedMode() && !FlipboardManager.getInstance().isDisplayModeFixed()) {
            val displayMode = Preference(context)
            displayMode.key = "pref_key_display_mode"
            displayMode.isPersistent = false
            displayMode.setTitle(StringRes.settings_display_mode)
            displayMode.setSummary(DisplayModePreferenceFragment.summaryResId())
            displayMode.fragment = DisplayModePreferenceFragment::class.java.name
            displayMode.isIconSpaceReserved = false
            category.addPreference(displayMode)
        }

        val displayTheme = Preference(context)
        displayTheme.key = "pref_key_display_theme"
        displayTheme.isPersistent = false
        displayTheme.setTitle(StringRes.settings_display_theme)
        // The summary is the current theme's name resource, refreshed when
        // "pref_key_day_night_mode" changes.
        displayTheme.setSummary(ThemeManager.currentTheme().displayNameResId)
        displayTheme.fragment = DisplayThemeFragment::class.java.name
        displayTheme.isIconSpaceReserved = false
        category.addPreference(displayTheme)

        val fullScreen = FLCheckBoxPreference(requireContext())
        // Persisted under "fullscreen" in the named settings file set in onCreatePreferences,
        // defaulting to false.
        fullScreen.key = "fullscreen"
        fullScreen.setTitle(StringRes.settings_fullscreen)
        fullScreen.setDefaultValue(false)
        fullScreen.setFeatureId("549")
        // androidx runs the checkbox's own toggle and save before this listener, so
        // updateFullscreen is called after the new value is stored.
        fullScreen.setOnPreferenceClickListener { preference -> onFullscreenClick(preference) }
        fullScreen.isIconSpaceReserved = false
        category.addPreference(fullScreen)
    }

    /**
     * Returns true whether or not the host could update fullscreen.
     */
    private fun onFullscreenClick(preference: Preference): Boolean {
        val flipboardActivity = activity as? FlipboardActivity
        flipboardActivity?.updateFullscreen()
        return true
    }

    private fun addDebugSection(root: PreferenceScreen) {
        // Outside debug builds the method returns before adding anything, so no debug category
        // appears.
        if (!FlipboardManager.getInstance().isDebugBuild()) {
            return
        }

        val category = PreferenceCategory(context)
        category.setTitle(StringRes.settings_debug_category)
        category.isIconSpaceReserved = false
        root.addPreference(category)


        val tools = Preference(context)
        tools.title = "Tools"
        tools.fragment = DeveloperSettingsFragment::class.java.name
        tools.isIconSpaceReserved = false
        category.addPreference(tools)


        val education = Preference(context)
        education.title = "Edu & Hints"
        education.fragment = EduHintsSettingsFragment::class.java.name
        education.isIconSpaceReserved = false
        category.addPreference(education)

        val ads = Preference(context)
        ads.title = "Ads"
        ads.fragment = AdDebugSettingsFragment::class.java.name
        ads.isIconSpaceReserved = false
        category.addPreference(ads)

        val labs = Preference(context)
        labs.title = "Labs"
        // Labs opens DebugSettingsFragment; every entry here opens a fragment named by class and
        // has no click handler.
        labs.fragment = DebugSettingsFragment::class.java.name
        labs.isIconSpaceReserved = false
        category.addPreference(labs)

        val experiments = Preference(context)
        experiments.title = "Experiments"
        experiments.fragment = FtvOverrideFragment::class.java.name
        experiments.isIconSpaceReserved = false
        category.addPreference(experiments)

        val logs = Preference(context)
        logs.title = "Debug Logs"
        logs.fragment = LogFlagsFragment::class.java.name
        logs.isIconSpaceReserved = false
        category.addPreference(logs)
    }

    /**
     * Builds a category with a hidden title; notifications and feedback or GDPR are conditional,
     * while story rater always appears.
     */
    private fun addNotificationsSection(root: PreferenceScreen) {
        val context = requireContext()

        val category = FLPreferenceCategory(context)
        category.setHideTitle(true)
        category.isIconSpaceReserved = false
        root.addPreference(category)

        // Both the grouped push-notification config and the user's notification settings must be
        // non-null, or the entry is left out.
        if (AppSettings.config().getPushNotificationSettingsGrouped() != null &&
            FlipboardManager.getInstance().currentUser().notificationSettings() != null
        ) {
            val notifications = FLPreference(context)
            notifications.setTitle(StringRes.settings_notifications)
            notifications.fragment = FeedLinkNavigator::class.java.name
            notifications.setFeatureId("537")
            notifications.isIconSpaceReserved = false
            category.addPreference(notifications)
        }

        val storyRater = Preference(context)
        storyRater.setTitle(StringRes.settings_story_rater)
        storyRater.fragment = StoryRaterSettingsFragment::class.java.name
        storyRater.isIconSpaceReserved = false
        category.addPreference(storyRater)

        // Feedback takes precedence: the GDPR entry is added only when feedback is disabled and
        // GDPR is enabled, so at most one of them appears.
        if (FeedbackHelper.isEnabled()) {
            val feedback = Preference(context)
            feedback.setTitle(StringRes.settings_feedback)
            feedback.setOnPreferenceClickListener { preference -> onFeedbackClick(preference) }
            feedback.isIconSpaceReserved = false
            category.addPreference(feedback)
        } else if (GdprManager.isEnabled()) {
            val gdpr = Preference(context)
            gdpr.setTitle(StringRes.settings_gdpr)
            gdpr.setOnPreferenceClickListener { preference -> onGdprClick(preference) }
            gdpr.isIconSpaceReserved = false
            category.addPreference(gdpr)
        }
    }

    private fun onFeedbackClick(preference: Preference): Boolean {
        val flipboardActivity = activity as? FlipboardActivity
        // Without a FlipboardActivity host nothing is shown, but true is still returned.
        flipboardActivity?.let { FeedbackHelper.show(it) }
        return true
    }

    private fun onGdprClick(preference: Preference): Boolean {
        val flipboardActivity = activity as? FlipboardActivity
        flipboardActivity?.let { GdprManager.tryShowGdprPrivacyManager(it) }
        return true
    }

    private fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        // On newer Android releases, SharedPreferences.clear() notifies listeners with a null key;
        // that case refreshes nothing.
        if (key != null) {
            // The same mapping serves both stores registered in onCreate, so a key changing in
            // either refreshes the entry. Each lookup uses ?. because the entry may be absent, as
            // the display-mode one is in limited or fixed mode.
            when (key) {
                // Sync data cache prefs
                "cache_size", "cache_location" -> {
                    findPreference<Preference>("pref_key_content_cache")?.summary = StoragePreferences.cacheSummary()
                }

                "mobile_data" -> {
                    findPreference<Preference>("pref_key_reduce_data_usage")?.setSummary(DataUsagePreferenceFragment.summaryResId())
                }

                "pref_key_ngl_toggle" -> {
                    findPreference<Preference>("pref_key_display_mode")?.setSummary(DisplayModePreferenceFragment.summaryResId())
                }
                "pref_key_day_night_mode" -> {
                    findPreference<Preference>("pref_key_display_theme")?.setSummary(ThemeManager.currentTheme().displayNameResId)
                }
            }
        }
    }

    /**
     * Shared by log-in and sign-up; createAccount is the only argument that differs between them.
     */
    private fun showLoginDialog(createAccount: Boolean) {
        val flipboardActivity = activity as? FlipboardActivity
        flipboardActivity?.let {
            AccountLoginActivity.startLogin(
                    it, "settings", null, createAccount, false, false, false, false, 1337) { result ->
                val context = this@SettingsFragment.context
                // Runs only on a successful result while the fragment still has a context; a
                // detached fragment skips the restart.
                if (context != null && result.succeeded()) {
                    // Start over from the launch screen in a fresh task
                    val intent = LaunchActivity.createIntent(context, "settings")
                    // NEW_TASK with CLEAR_TASK finishes every activity in the existing task, this
                    // one included, before LaunchActivity starts.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Builds the about category: terms and privacy policy open through click handlers, and about
     * opens through an intent.
     */
    private fun addAboutSection(root: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle(StringRes.settings_about_category)
        category.isIconSpaceReserved = false
        root.addPreference(category)

        val terms = Preference(context)
        terms.setTitle(StringRes.settings_terms)
        terms.setOnPreferenceClickListener { onTermsClick(it) }
        terms.isIconSpaceReserved = false
        category.addPreference(terms)

        val about = Preference(context)
        about.setTitle(StringRes.settings_about)
        val prefix = getString(StringRes.settings_about_summary_prefix)
        val manager = FlipboardManager.getInstance()
        // The summary reads "<prefix> <versionName>, <buildNumber>", with the prefix taken from
        // resources.
        val version = manager.versionName() + ", " + manager.buildNumber()
        about.summary = "$prefix $version"
        about.intent = Intent(about.context, AboutActivity::class.java)
        about.isIconSpaceReserved = false
        category.addPreference(about)

        val policy = Preference(context)
        policy.setTitle(StringRes.settings_privacy_policy)
        policy.setOnPreferenceClickListener { preference -> onPrivacyPolicyClick(policy, preference) }
        policy.isIconSpaceReserved = false
        category.addPreference(policy)
    }

    private fun onTermsClick(preference: Preference): Boolean {
        val activity = activity
        // Does nothing when the fragment is detached and activity is null.
        activity?.let { LegalLinks.openTerms(it) }
        return true
    }

    private fun onPrivacyPolicyClick(policy: Preference, preference: Preference): Boolean {
        val context = policy.context
        // The title comes from resources and the URL from AppSettings.config() at click time.
        ProfileNavigator.openWebPage(context, getString(StringRes.settings_privacy_policy), AppSettings.config().getPrivacyPolicyURLString(), "settings")
        return true
    }

    private fun addAccountSection(root: PreferenceScreen) {
        val context = requireContext()

        val category = FLPreferenceCategory(context)
        category.setHideTitle(true)
        category.isIconSpaceReserved = false
        root.addPreference(category)

        // Anonymous users get log-in, sign-up and reset entries unless in limited mode, where the
        // category stays empty; signed-in users get account and update-info entries instead.
        if (FlipboardManager.getInstance().currentUser().isAnonymous()) {
            if (!FlipboardManager.getInstance().isLimitedMode()) {
                val login = Preference(context)
                login.setTitle(StringRes.settings_log_in)
                login.setSummary(StringRes.settings_log_in_summary)
                login.setOnPreferenceClickListener { onLogInClick(it) }
                login.isIconSpaceReserved = false
                category.addPreference(login)

                val signUp = Preference(context)
                signUp.setTitle(StringRes.settings_sign_up)
                signUp.setSummary(StringRes.settings_sign_up_summary)
                signUp.setOnPreferenceClickListener { onSignUpClick(it) }
                signUp.isIconSpaceReserved = false
                category.addPreference(signUp)

                val resetData = Preference(context)
                resetData.setTitle(StringRes.settings_reset_data)
                resetData.setOnPreferenceClickListener { onResetDataClick(context, resetData) }
                resetData.isIconSpaceReserved = false
                category.addPreference(resetData)
            }
        } else {
            val managedAccount = Preference(context)
            managedAccount.setTitle(StringRes.settings_account)
            managedAccount.fragment = AccountSettingsFragment::class.java.name
            managedAccount.isIconSpaceReserved = false
            category.addPreference(managedAccount)

            val updateInfo = Preference(context)
            updateInfo.setTitle(StringRes.settings_update_account)
            updateInfo.intent = Intent(context, UpdateAccountActivity::class.java)
            updateInfo.isIconSpaceReserved = false
            category.addPreference(updateInfo)
        }
    }

    private fun onSignUpClick(preference: Preference): Boolean {
        // true opens the sign-up flow; onLogInClick passes false for log-in.
        showLoginDialog(true)
        return true
    }

    private fun onLogInClick(preference: Preference): Boolean {
        showLoginDialog(false)
        return true
    }

    /**
     * Shows a confirmation dialog before resetting, logging an enter event up front and an exit
     * event with the outcome on dismiss; returns true whatever the user chooses.
     */
    private fun onResetDataClick(context: Context, resetData: Preference): Boolean {
        // The enter event is submitted before the dialog is shown; the matching exit event is sent
        // from the dismiss listener.
        val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
        enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
        enterEvent.submit(true)

        // Captured by both listeners: set by the confirm button and read on dismiss to report
        // success as 1, or 0 for cancel, back or an outside tap.
        var positiveButtonTapped = false
        val dialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
        dialog.setTitleFromResource(StringRes.reset_data_dialog_title)
        dialog.setMessage(StringRes.reset_data_dialog_message)
        dialog.setPositiveButton(StringRes.reset_data_dialog_confirm) { _, _ ->
            positiveButtonTapped = true
            FlipboardManager.getInstance().resetDataAndSettings(activity)
        }
        dialog.setNegativeButton(StringRes.cancel_button, null)
        // AlertDialog runs the button's listener before dismissing, so the flag is already set
        // when this reads it; dismissal by any route still reports an exit event.
        dialog.setOnDismissListener { _ ->
            val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
            exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
            exitEvent.set(UsageEvent.CommonEventData.success, if (positiveButtonTapped) 1 else 0)
            exitEvent.submit(true)
        }
        dialog.show()
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before the screen and its persistent entries are created, so they read and write
        // this named file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val root = preferenceManager.createPreferenceScreen(context)

        // Sections appear in the order they are added here.
        addAccountSection(root)
        addNotificationsSection(root)
        addDisplaySection(root)
        addSocialSection(root)
        addCacheSection(root)
        addAboutSection(root)
        addDebugSection(root)

        preferenceScreen = root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered after super.onCreate, which in PreferenceFragmentCompat has already called
        // onCreatePreferences, so the entries the listener looks up exist. Both stores are watched
        // with one listener, whose key mapping does not tell them apart.
        SharedPreferencesProvider.settingsPreferences().registerOnSharedPreferenceChangeListener(preferenceListener)
        SharedPreferencesProvider.appPreferences().registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
        // Unregistering with the same field instance, and disposing the edition subscription,
        // stops callbacks into a destroyed fragment.
        SharedPreferencesProvider.settingsPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener)
        SharedPreferencesProvider.appPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener)
        editionChanges?.dispose()
        super.onDestroy()
    }

    companion object
}
