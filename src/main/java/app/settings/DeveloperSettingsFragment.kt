/*
 * Builds a developer settings screen entirely in code, with no XML layout. onCreatePreferences
 * points the preference manager at the "flipboard_settings" file, then calls one builder per
 * category, each adding a PreferenceCategory and its items to the same screen. Keyed items persist
 * to that file on their own. Click and change listeners call into outside managers such as
 * CcpaManager, LocaleManager and FlapServer. Most of these listeners then ask the user to close
 * the app through AppRestarter, because the changed value is read elsewhere in the app. The
 * companion exposes the server-tracing flag so other code can read it without this fragment.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.activities.GenericFragmentActivity
import flipboard.app.CcpaManager
import flipboard.app.GdprManager
import flipboard.gui.section.SectionTemplates
import flipboard.service.AppPrefs
import flipboard.service.FlapServer
import locale.LocaleManager

class DeveloperSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Takes its context from the Request Logs preference and ignores the clicked preference
     * argument. Returning true marks the click as handled.
     */
    private fun onRequestLogsClick(logsPreference: Preference, preference: Preference): Boolean {
        val context = logsPreference.context
        val intent = GenericFragmentActivity.createIntent(context, "Request Logs", GenericFragmentActivity.TYPE_REQUEST_LOGS, "settings")
        startActivity(intent)
        return true
    }

    /**
     * Add CCPA consent preferences to the Settings screen
     *
     * @param preferenceScreen The screen to add preferences to
     */
    private fun addCcpaConsentPrefs(preferenceScreen: PreferenceScreen) {
        val ccpaCategory = PreferenceCategory(requireContext()).apply {
            title = "Consent"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(ccpaCategory)

        // Each stored value is the enum ordinal as a string, so the constant at position 2 is
        // saved as "2". Reordering CcpaOverride constants would therefore change what
        // already-saved values mean.
        val ccpaOverrideEnable = ListPreference(requireContext()).apply {
            key = "pref_key_override_enable_ccpa_consent"
            title ="Override enable CCPA consent"
            // Shows the currently selected entry's display name as the summary.
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override enable CCPA consent"
            val values = CcpaManager.CcpaOverride.values()
            entries = values.map { it.displayName }.toTypedArray()
            entryValues = values.map { it.ordinal.toString() }.toTypedArray()
            setDefaultValue(CcpaManager.CcpaOverride.NO_OVERRIDE.ordinal.toString())
            isIconSpaceReserved = false
        }
        ccpaCategory.addPreference(ccpaOverrideEnable)
        
        val ccpaStaging = CheckBoxPreference(requireContext()).apply {
            key = "pref_key_use_consent_staging_environment"
            title = "Use Staging Environment"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        ccpaCategory.addPreference(ccpaStaging)

        val ccpaClear = Preference(requireContext()).apply {
            title = "Clear all consent data"
            // Clears the stored CCPA data first and only then offers to close the app, so a
            // restart starts without it.
            setOnPreferenceClickListener {
                CcpaManager.clearPreferences(context)
                AppRestarter.showCloseAppDialog(context, "Consent data cleared")
                return@setOnPreferenceClickListener true
            }
            isIconSpaceReserved = false
        }
        ccpaCategory.addPreference(ccpaClear)
    }

    /**
     * Add feed preferences
     *
     * @param preferenceScreen The screen to add preferences to
     */
    private fun addFeedsPrefs(preferenceScreen: PreferenceScreen) {
        val feedsCategory = PreferenceCategory(requireContext()).apply {
            title = "Feeds"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(feedsCategory)

        val forceTemplatePref = Preference(requireContext())
        forceTemplatePref.apply {
            title = "Force section template (temporarily)"
            // Reads the forced template at build time. When none is forced, the summary shows
            // "(Not forced)".
            summary = SectionTemplates.forcedTemplate()?.name ?: "(Not forced)"
            setOnPreferenceClickListener {
                // The picker callback updates the summary with the chosen name, so the row
                // reflects the choice without rebuilding the screen.
                SectionTemplates.pickTemplate(context) { name -> summary = name }
                return@setOnPreferenceClickListener true
            }
            isIconSpaceReserved = false
        }
        feedsCategory.addPreference(forceTemplatePref)
    }

    private fun addGdprConsentPrefs(preferenceScreen: PreferenceScreen) {
        val gdprCategory = PreferenceCategory(requireContext()).apply {
            title = "GDPR Consent"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(gdprCategory)

        // Same ordinal-as-string scheme as the CCPA override, here over GdprOverride.
        // NO_OVERRIDE's ordinal is the default.
        val gdprOverrideEnable = ListPreference(requireContext()).apply {
            key = "pref_key_override_enable_gdpr_consent"
            title ="Override enable GDPR consent"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override enable GDPR consent"
            val values = GdprManager.GdprOverride.values()
            entries = values.map { it.displayName }.toTypedArray()
            entryValues = values.map { it.ordinal.toString() }.toTypedArray()
            setDefaultValue(GdprManager.GdprOverride.NO_OVERRIDE.ordinal.toString())
            isIconSpaceReserved = false
        }
        gdprCategory.addPreference(gdprOverrideEnable)

        val gdprStaging = CheckBoxPreference(requireContext()).apply {
            key = "pref_key_use_gdpr_staging_environment"
            title = "Use Staging Environment"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        gdprCategory.addPreference(gdprStaging)

        val gdprClear = Preference(requireContext()).apply {
            title = "Clear all GDPR consent data"
            setOnPreferenceClickListener {
                // Clears GDPR data through GdprManager, separately from the CCPA clear in the
                // Consent category.
                GdprManager.clearGdprPreferences(context)
                AppRestarter.showCloseAppDialog(context, "Consent data cleared")
                return@setOnPreferenceClickListener true
            }
            isIconSpaceReserved = false
        }
        gdprCategory.addPreference(gdprClear)
    }

    /**
     * Add general/misc preferences
     *
     * @param preferenceScreen The screen to add preferences to
     */
    private fun addGeneralPrefs(preferenceScreen: PreferenceScreen) {
        val generalCategory = PreferenceCategory(requireContext()).apply {
            title = "General"
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(generalCategory)

        val appModeOverride = ListPreference(requireContext())
        appModeOverride.apply {
            key = "pref_app_mode_override"
            title = "Application Mode Override"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Application Mode Override"

            // The same array serves as labels and stored values, so the saved value is the label
            // text itself, such as "Tablet".
            val entries = arrayOf("(Auto-detect)", "Phone", "Tablet")
            setEntries(entries)
            setEntryValues(entries)
            setDefaultValue("(Auto-detect)")
            // Compares the proposed value with the string AppPrefs holds under the same key. The
            // close-app dialog appears only when they differ. Returning true always accepts the
            // change.
            setOnPreferenceChangeListener { _, newValue ->
                if (newValue != AppPrefs.getPrefs().getString("pref_app_mode_override", null)) {
                    AppRestarter.showCloseAppDialog(context, "Application Mode Changed")
                }
                true
            }
            isIconSpaceReserved = false
        }
        generalCategory.addPreference(appModeOverride)

        val testCrash = Preference(requireContext()).also {
            it.title = "Test crash"
            it.summary = "Throws an exception, crashing the app"
            // Throws straight out of the click handler, so nothing catches it and the app crashes
            // on purpose.
            it.setOnPreferenceClickListener {
                throw RuntimeException("Test crash")
            }
            it.isIconSpaceReserved = false
        }
        generalCategory.addPreference(testCrash)

        val shouldShowLocalTopicDialog = SwitchPreferenceCompat(requireContext())
        shouldShowLocalTopicDialog.apply {
            key = "pref_key_should_show_location_dialog"
            title = "Show local topics dialog"
            summary = "on cold app launch"
            // Any toggle in either direction prompts to close the app. Returning true lets the new
            // switch state be saved.
            setOnPreferenceChangeListener { _, _ ->
                AppRestarter.showCloseAppDialog(context, "Should show local topics dialog changed")
                true
            }
            isIconSpaceReserved = false
        }
        generalCategory.addPreference(shouldShowLocalTopicDialog)

        val dialogViewer = Preference(requireContext())
        dialogViewer.apply {
            title = "Dialog Viewer"
            // Clicking asks the hosting activity to open DialogViewerFragment. No click listener
            // is set here.
            fragment = DialogViewerFragment::class.java.name
            isIconSpaceReserved = false
        }
        generalCategory.addPreference(dialogViewer)
    }

    /**
     * Add localization preferences
     *
     * @param preferenceScreen The screen to add preferences to
     */
    private fun addLocalizationPrefs(preferenceScreen: PreferenceScreen) {
        val localizationCategory = PreferenceCategory(requireContext())
        localizationCategory.title = "Localization"
        localizationCategory.isIconSpaceReserved = false
        preferenceScreen.addPreference(localizationCategory)

        val localeOverride = Preference(requireContext())
        localeOverride.apply {
            title = "Locale Override"
            summary = getLocaleSummary()
            setOnPreferenceClickListener {
                // The locale is captured before the picker opens so the callback can tell whether
                // it actually changed.
                val oldLocale = LocaleManager.currentLocale()
                // The callback always refreshes the summary, but prompts to close the app only
                // when the locale differs from before.
                LocaleManager.changeLocale(context) {
                    summary = getLocaleSummary()
                    if (LocaleManager.currentLocale() != oldLocale) {
                        AppRestarter.showCloseAppDialog(context, "Locale changed")
                    }
                }
                true
            }
            isIconSpaceReserved = false
        }
        localizationCategory.addPreference(localeOverride)
    }

    /**
     * Shows the override name when one is set; otherwise it shows the system locale name marked as
     * followed.
     */
    private fun getLocaleSummary(): String =
        LocaleManager.localeOverride() ?: "${LocaleManager.systemLocaleName()} (following system locale)"

    /**
     * Add server preferences
     *
     * @param preferenceScreen The screen to add preferences to
     */
    private fun addServerPrefs(preferenceScreen: PreferenceScreen) {
        val serverCategory = PreferenceCategory(requireContext())
        serverCategory.title = "Server"
        serverCategory.isIconSpaceReserved = false
        preferenceScreen.addPreference(serverCategory)

        val flapBaseUrlPreference = Preference(requireContext())
        flapBaseUrlPreference.apply {
            title = "Flap base URL"
            summary = FlapServer.baseUrl()
            setOnPreferenceClickListener {
                // Unlike the locale row, this callback always prompts to close the app once it
                // runs, without comparing old and new URLs.
                FlapServer.changeBaseUrl(context) {
                    summary = FlapServer.baseUrl()
                    AppRestarter.showCloseAppDialog(context, "Flap base URL changed")
                }
                true
            }
            isIconSpaceReserved = false
        }
        serverCategory.addPreference(flapBaseUrlPreference)

        val forceTracing = SwitchPreferenceCompat(requireContext())
        // This key is the one the companion's isServerTracingEnabled reads, with the same false
        // default.
        forceTracing.key = "force_enable_server_tracing"
        forceTracing.title = "Force enable server tracing"
        forceTracing.isIconSpaceReserved = false
        forceTracing.setDefaultValue(false)
        serverCategory.addPreference(forceTracing)

        val requestLogs = Preference(requireContext()).also {
            it.title = "Request Logs"
            // Passes both the row itself and the clicked preference. onRequestLogsClick uses only
            // the row's context.
            it.setOnPreferenceClickListener { preference ->
                onRequestLogsClick(it, preference)
            }
            it.isIconSpaceReserved = false
        }
        serverCategory.addPreference(requestLogs)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must be set before the screen is created so every keyed preference reads and writes this
        // file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        // The call order sets the order in which the categories appear on screen.
        addServerPrefs(screen)
        addLocalizationPrefs(screen)
        addGeneralPrefs(screen)
        addFeedsPrefs(screen)
        addCcpaConsentPrefs(screen)
        addGdprConsentPrefs(screen)
        // Assigned only after all categories are added, so the screen is complete when it is
        // attached.
        preferenceScreen = screen
    }

    companion object {
        /**
         * A getter, so each access reads the current stored value rather than a cached one.
         */
        val isServerTracingEnabled get() = AppPrefs.getPrefs().getBoolean("force_enable_server_tracing", false)
    }
}
