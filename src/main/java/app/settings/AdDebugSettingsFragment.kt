/*
 * Builds the ad debug screen in code. A master switch comes first, then four categories, General,
 * Flint, GAM and Amazon, each made dependent on that switch. Rows with a key (checkboxes and
 * lists) store their values in the flipboard_settings file under that key. Rows without a key only
 * show a value held in FlintSettings, AdOverrides or AppPrefs; a tap opens an editor whose
 * callback reads the value back into the summary. Some changes offer to close the app through
 * AppRestarter.
 */
package app.settings

import android.os.Bundle
import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import androidx.preference.plusAssign
import util.DisplayUtil
import flipboard.service.AdOverrides
import flipboard.service.AppPrefs
import flipboard.service.AppSettings
import flipboard.service.FlintSettings

/**
 * Fragment used to manage ad overrides and display other debug ad-related options.
 */
class AdDebugSettingsFragment: PreferenceFragmentCompat() {

    /**
     * The file name is set before any preference is created. That way every row with a key reads
     * its default and stored value from flipboard_settings, not from the default preferences file.
     */
    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(context)

        // Defaults to on. While it is off, every category below is disabled through its
        // dependency, but the stored override values stay as they are.
        val enableAds = SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_ads"
            title = "Enable ads"
            summary = "(currently only applies to Flipping UI)"
            setDefaultValue(true)
            isIconSpaceReserved = false
        }
        screen += enableAds

        // The screen is installed before the categories are added, so the "pref_key_enable_ads"
        // key can be found when each category sets its dependency.
        preferenceScreen = screen

        // Categories appear in the order they are added, so this call order is the on-screen
        // order.
        addGeneralCategory(screen)
        addFlintCategory(screen)
        addGamCategory(screen)
        addAmazonCategory(screen)
    }

    private fun addGeneralCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "General"
            isIconSpaceReserved = false
        }
        screen += category
        // The dependency is set after the category joins the screen. While the enable-ads switch
        // is off, the category and all its children are disabled.
        category.dependency = "pref_key_enable_ads"

        // Stored as a Boolean under its key, false until first changed; this screen only writes
        // it.
        val enableToast = CheckBoxPreference(context).apply {
            key = "pref_key_enable_ad_fetch_toast"
            title = "Enable ad fetch toast"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        category += enableToast

        // SimpleSummaryProvider shows the label that goes with the stored value. With the default
        // "-1" and a config adPrep of 3, the summary reads "(No override, default: 3)". Picking 4
        // stores the string "4" and shows "4".
        val overrideAdPrepFlipping = ListPreference(context).apply {
            key = "pref_key_ad_prep_override_flipping"
            title = "Ad Prep Override (Flipping)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Ad Prep Override (Flipping)"
            // "-1" means no override. The first label shows the config default, read once when the
            // screen is built. Entries and entryValues pair by index, so both arrays must keep the
            // same length and order.
            entries = arrayOf("(No override, default: ${AppSettings.getConfig().adPrep})", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
            entryValues = arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        category += overrideAdPrepFlipping

        // Same shape as the Flipping list, but its default label reads adPrepNGL and it is stored
        // under its own key.
        val overrideAdPrepNGL = ListPreference(context).apply {
            key = "pref_key_ad_prep_override_ngl"
            title = "Ad Prep Override (NGL)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Ad Prep Override (NGL)"
            entries = arrayOf("(No override, default: ${AppSettings.getConfig().adPrepNGL})", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
            entryValues = arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        category += overrideAdPrepNGL

        val overrideAdInsertionRangeFlipping = ListPreference(context).apply {
            key = "pref_key_ad_insertion_range_override_flipping"
            title = "Ad Insertion Range Override (Flipping)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Ad Insertion Range Override (Flipping)"
            // The shown default is at least 1, so a config value of 0 is shown as "1". The options
            // themselves start at 1.
            entries = arrayOf("(No override, default: ${AppSettings.getConfig().adInsertionRange.coerceAtLeast(1)})", "1", "2", "3", "4", "5")
            // No "0" value is offered, so a stored override is either "-1" or a value from "1" to
            // "5".
            entryValues = arrayOf("-1", "1", "2", "3", "4", "5")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        category += overrideAdInsertionRangeFlipping

        // The NGL twin of the range list above, with the same lower bound of 1 on the shown
        // default.
        val overrideAdInsertionRangeNGL = ListPreference(context).apply {
            key = "pref_key_ad_insertion_range_override_ngl"
            title = "Ad Insertion Range Override (NGL)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Ad Insertion Range Override (NGL)"
            entries = arrayOf("(No override, default: ${AppSettings.getConfig().adInsertionRangeNGL.coerceAtLeast(1)})", "1", "2", "3", "4", "5")
            entryValues = arrayOf("-1", "1", "2", "3", "4", "5")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        category += overrideAdInsertionRangeNGL

        // This row has no key, so nothing is stored for it. When no URL has been saved, the getter
        // returns an empty string: the summary is empty and a tap copies an empty string.
        val clipboardAdReportUrl = Preference(context).apply {
            title = "Copy the last ad report's S3 url"
            // The summary is read once when the screen is built. The click handler reads the value
            // again, so it copies the latest URL even if the summary is stale.
            summary = lastAdReportUrl
            isIconSpaceReserved = false
            // Returning true from a click listener marks the tap as handled.
            setOnPreferenceClickListener { _ ->
                DisplayUtil.copyToClipboard(context, lastAdReportUrl)
                Toast.makeText(context, "Copied!", Toast.LENGTH_LONG).show()
                true
            }
        }
        category += clipboardAdReportUrl
    }

    private fun addFlintCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Flint"
            isIconSpaceReserved = false
        }
        screen += category
        category.dependency = "pref_key_enable_ads"

        // This row has no key; the URL lives in FlintSettings and is edited in that class's
        // dialog. The callback is written inside apply, so summary there refers to this row's
        // summary.
        val baseUrlPreference = Preference(context).apply {
            title = "Flint base URL"
            summary = FlintSettings.getBaseUrl()
            isIconSpaceReserved = false
            setOnPreferenceClickListener {
                // The callback refreshes the summary, then offers a restart. The ad and order
                // overrides below refresh their summary only.
                FlintSettings.editBaseUrl(context) {
                    summary = FlintSettings.getBaseUrl()
                    AppRestarter.showCloseAppDialog(context, "Flint base URL changed")
                }
                true
            }
        }
        category += baseUrlPreference

        // Works like the base URL row, but a change only refreshes the summary and offers no
        // restart.
        val adOverride = Preference(context).apply {
            title = "Ad override"
            summary = flintAdOverride()
            isIconSpaceReserved = false
            setOnPreferenceClickListener {
                FlintSettings.editAdOverride(context) {
                    summary = flintAdOverride()
                }
                true
            }
        }
        category += adOverride

        val orderOverride = Preference(context).apply {
            title = "Order override"
            summary = flintOrderOverride()
            isIconSpaceReserved = false
            setOnPreferenceClickListener {
                FlintSettings.editOrderOverride(context) {
                    summary = flintOrderOverride()
                }
                true
            }
        }
        category += orderOverride

        // Choosing "5 minutes (300s)" stores the string "300". The default label shows the config
        // timeout with an "s" suffix: a config value of 30 gives "(No override, default: 30s)".
        val persistentVideoAdFrequencyCapOverride = ListPreference(context).apply {
            key = "pref_key_persistent_video_ad_frequency_cap_override"
            title = "Persistent Video Ad Frequency Cap Override"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Persistent Video Ad Frequency Cap Override"
            entries = arrayOf("(No override, default: ${AppSettings.getConfig().showPersistentVideoTimeoutSeconds}s)", "Disable frequency cap", "30 seconds", "1 minute (60s)", "5 minutes (300s)", "1 hour (3600s)")
            // Values are in seconds. "0" disables the cap, and "-1" leaves the config value in
            // place.
            entryValues = arrayOf("-1", "0", "30", "60", "300", "3600")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        category += persistentVideoAdFrequencyCapOverride
    }

    /**
     * Built like the other categories: added to the screen first, then made dependent on the
     * enable-ads switch.
     */
    private fun addGamCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "GAM"
            isIconSpaceReserved = false
        }
        screen += category
        category.dependency = "pref_key_enable_ads"

        // Stored as a Boolean under its key and off by default. Unlike the debug-menu box below,
        // it offers no restart when it changes.
        val enableGam = CheckBoxPreference(context).apply {
            key = "pref_key_enable_dfp_direct_request"
            title = "Enable GAM direct request"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        category += enableGam

        val enableGamDebugMenu = CheckBoxPreference(context).apply {
            key = "pref_key_enable_dfp_debug_menu_in_toolbar"
            title = "Enable GAM debug menu in Toolbar overflow"
            isSingleLineTitle = false
            setDefaultValue(false)
            isIconSpaceReserved = false
            // The listener runs before the new value is saved, and returning true lets it be
            // saved. The message says "enabled" only when newValue is exactly true.
            setOnPreferenceChangeListener { _, newValue ->
                AppRestarter.showCloseAppDialog(context, "GAM debug menu ${if (newValue == true) "enabled" else "disabled"}")
                true
            }
        }
        category += enableGamDebugMenu

        // The three GAM override rows share one pattern. None has a key, each summary comes from
        // AdOverrides through a companion helper, and each editor's callback re-reads that helper
        // into the row's summary.
        val gamAdUnitIdOverride = Preference(context).apply {
            title = "GAM Ad Unit ID Override"
            summary = gamAdUnitIdOverride()
            isIconSpaceReserved = false
            setOnPreferenceClickListener {
                AdOverrides.editGamAdUnitIdOverride(context) {
                    summary = gamAdUnitIdOverride()
                }
                true
            }
        }
        category += gamAdUnitIdOverride

        val preRollAdUnitOverride = Preference(context).apply {
            title = "Pre-roll Ad Unit ID Override"
            summary = preRollAdUnitOverride()
            isIconSpaceReserved = false
            setOnPreferenceClickListener {
                AdOverrides.editPrerollAdUnitIdOverride(context) {
                    summary = preRollAdUnitOverride()
                }
                true
            }
        }
        category += preRollAdUnitOverride

        val flcpmOverride = Preference(context).apply {
            title = "FLCPM Override"
            summary = flcpmOverride()
            isIconSpaceReserved = false
            setOnPreferenceClickListener { _ ->
                AdOverrides.editFlcpmOverride(context) {
                    summary = flcpmOverride()
                }
                true
            }
        }
        category += flcpmOverride
    }

    /**
     * Holds one checkbox whose change offers to close the app, like the GAM debug-menu box.
     */
    private fun addAmazonCategory(screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Amazon"
            isIconSpaceReserved = false
        }
        screen += category
        category.dependency = "pref_key_enable_ads"

        val enableAmazonTestMode = CheckBoxPreference(context).apply {
            key = "pref_key_enable_amazon_aps_test_mode"
            title = "Enable Amazon ads test mode"
            setDefaultValue(false)
            isIconSpaceReserved = false
            setOnPreferenceChangeListener { _, newValue ->
                AppRestarter.showCloseAppDialog(context, "Test mode ${if (newValue == true) "enabled" else "disabled"}")
                true
            }
        }
        category += enableAmazonTestMode
    }

    /**
     * Holds the stored URL and the summary helpers. None of them touch the fragment, so they need
     * no instance.
     */
    companion object {
        /**
         * Stored in AppPrefs shared preferences, not in the preferences file of this screen.
         * apply() writes asynchronously.
         */
        var lastAdReportUrl: String
            set(value) {
                // Each assignment writes the key "last_ad_report_url"; the getter turns a missing
                // or null value into an empty string.
                AppPrefs.getSharedPreferences().edit().putString("last_ad_report_url", value).apply()
            }
            get() = AppPrefs.getSharedPreferences().getString("last_ad_report_url", "") ?: ""

        /**
         * A null from each getter is shown as "(No override)".
         */
        private fun flintAdOverride(): String = FlintSettings.getAdOverride() ?: "(No override)"
        /**
         * Called both when the row is built and from the editor callback, so the summary matches
         * what FlintSettings returns at that moment.
         */
        private fun flintOrderOverride(): String = FlintSettings.getOrderOverride() ?: "(No override)"

        private fun preRollAdUnitOverride(): String = AdOverrides.getPrerollAdUnitIdOverride() ?: "(No override)"

        private fun gamAdUnitIdOverride(): String = AdOverrides.getGamAdUnitIdOverride() ?: "(No override)"

        /**
         * The AdOverrides helpers follow the same null rule as the Flint ones above.
         */
        private fun flcpmOverride(): String = AdOverrides.getFlcpmOverride() ?: "(No override)"
    }
}
