/*
 * Walks the debug-only settings screens (Tools, Labs, Ads, Experiments, Debug Logs). For each
 * changed option it checks that the change reaches the component it controls and, where expected,
 * that the app offers to close. openTools turns on the debug build before opening settings so
 * those screens can be tapped. closeAppOffered looks for an alert whose title is the given text in
 * upper case. Tests that change the server URL, the default locale or a logger flag restore the
 * old value in finally blocks.
 */
package app.issue6

import android.app.AlarmManager
import android.os.Process
import android.widget.EditText
import androidx.preference.PreferenceManager
import app.features.FeatureFlags
import app.settings.DebugSettingsFragment
import app.settings.DialogViewerFragment
import app.settings.LogFlagsFragment
import contentserver.ContentServer
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SettingsActivity
import flipboard.app.GdprManager
import flipboard.gui.section.SectionTemplates
import flipboard.service.AppSettings
import flipboard.service.FlapServer
import flipboard.service.SharedPrefs
import flipboard.util.AppLogger
import locale.LocaleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.util.Locale

class DeveloperSettingsTest : SettingsTestBase() {

    /**
     * Tools is the default screen, and the Labs test enters through the same path.
     */
    private fun openTools(screen: String = "Tools"): SettingsActivity {
        debugBuild(true)
        return openSettings().also { it.tap(screen) }
    }

    /**
     * Callers pass the title in sentence case; it is upper-cased before it is matched.
     */
    private fun closeAppOffered(title: String) = assertTrue(alertShows(title.uppercase()))

    @Test
    fun serverUrlPointsTheClientElsewhereAndCloseAppRestarts() {
        // A second content server gives the new base URL something to answer; it is stopped in the
        // finally block.
        val other = ContentServer.start()
        try {
            val tools = openTools()
            tools.tap("Flap base URL")
            (alert().window!!.decorView.find { it is EditText } as EditText).setText(other.url())
            confirm()
            assertEquals(other.url(), FlapServer.baseUrl())
            assertEquals(other.url(), tools.row("Flap base URL").summary)
            // The terms URL starting with the new server's address shows that configuration from
            // that server is now in use.
            server.idleUntil { AppSettings.config().termsOfUseURLString.startsWith(other.url()) }

            closeAppOffered("Flap base URL changed")
            confirm()
            // Confirming the close kills the process. The alarm checked next carries the pending
            // intent that relaunches LaunchActivity.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()))
            val alarm = shadowOf(tools.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
            assertEquals(LaunchActivity::class.java.name, shadowOf(alarm!!.operation).savedIntent.component?.className)
        } finally {
            // The original server's URL is written straight into the app prefs and the settings
            // refreshed, so the client talks to this test's server again.
            SharedPrefs.getAppPrefs().edit().putString(FlapServer.PREF_KEY, server.server.url()).commit()
            AppSettings.refresh()
            server.idleUntil { AppSettings.config().termsOfUseURLString.startsWith(server.server.url()) }
            other.stop()
        }
    }

    @Test
    fun requestLogsLocaleAppModeDialogViewerAndTemplateWork() {
        val systemLocale = Locale.getDefault()
        try {
            val tools = openTools()
            tools.tap("Request Logs")
            val logs = shadowOf(tools).nextStartedActivity
            assertEquals(GenericFragmentActivity::class.java.name, logs.component?.className)
            assertEquals(GenericFragmentActivity.TYPE_REQUEST_LOGS, logs.getIntExtra(GenericFragmentActivity.EXTRA_TYPE, 0))

            tools.tap("Locale Override")
            // Choices are picked by index, and index 3 is expected to give de-DE. That choice also
            // becomes the JVM's default locale, which the finally block restores.
            pick(3)
            assertEquals("de-DE", LocaleManager.localeOverride())
            assertEquals(Locale.GERMANY, Locale.getDefault())
            assertEquals("de-DE", tools.row("Locale Override").summary)
            closeAppOffered("Locale changed")

            tools.tap("Application Mode Override")
            // Index 2 is expected to switch the manager into tablet mode.
            pick(2)
            assertTrue(manager.isTablet)
            closeAppOffered("Application Mode Changed")

            tools.tap("Force section template (temporarily)")
            pick(1)
            // The name of whatever template index 1 forces is what the row's summary must then
            // show.
            val forced = SectionTemplates.forcedTemplate()!!.name
            assertEquals(forced, tools.row("Force section template (temporarily)").summary)

            tools.tap("Dialog Viewer")
            assertTrue(tools.shown() is DialogViewerFragment)
            tools.tap("Alert dialog")
            assertTrue(alertShows("Sample title"))
        } finally {
            Locale.setDefault(systemLocale)
        }
    }

    @Test
    fun consentOverridesAreReadAndClearingRemovesTheConsentData() {
        val defaults = PreferenceManager.getDefaultSharedPreferences(manager.appContext)
        // The consent strings are seeded under the keys the clear actions must remove; the values
        // only need to exist.
        defaults.edit().putString("IABTCF_TCString", "x").putString("sp.gdpr.euconsent", "x")
                .putString("IABUSPrivacy_String", "1YNN").commit()
        val tools = openTools()
        // The server's configuration turns consent off; the override forces it on, then off.
        tools.tap("Override enable GDPR consent")
        // Index 1 forces GDPR consent on and index 2 forces it off, as the next assertions show.
        // For CCPA, index 1 shows as "Force enable".
        pick(1)
        assertTrue(GdprManager.isEnabled())
        tools.tap("Override enable GDPR consent")
        pick(2)
        assertFalse(GdprManager.isEnabled())
        tools.tap("Override enable CCPA consent")
        pick(1)
        assertEquals("Force enable", tools.row("Override enable CCPA consent").summary)

        tools.tap("Clear all GDPR consent data")
        assertFalse(defaults.contains("IABTCF_TCString") || defaults.contains("sp.gdpr.euconsent"))
        closeAppOffered("Consent data cleared")
        tools.tap("Clear all consent data")
        // The US privacy string is checked only after the broader "Clear all consent data".
        assertFalse(defaults.contains("IABUSPrivacy_String"))
    }

    @Test
    fun adsLabsExperimentsAndDebugLogTogglesAreStoredAndReadBack() {
        val settings = openTools("Labs")
        settings.tap("Always allow rotation")
        assertTrue(DebugSettingsFragment.isAlwaysAllowRotation)
        settings.tap("Enable NGL snap-scrolling")
        assertTrue(DebugSettingsFragment.isNglSnapScrolling)
        closeAppOffered("NGL snap-scrolling enabled")
        settings.back()

        settings.tap("Ads")
        settings.tap("Enable ad fetch toast")
        assertTrue(SharedPrefs.getAppPrefs().getBoolean("pref_key_enable_ad_fetch_toast", false))
        settings.tap("Enable ads")
        // After "Enable ads" is tapped, the GAM direct request row is expected to be disabled.
        assertFalse(settings.row("Enable GAM direct request").isEnabled)
        settings.back()

        settings.tap("Experiments")
        settings.tap("Override Magazine Carousel Experiment (682)")
        pick(2)
        assertTrue(FeatureFlags.useMagazineCarouselAdapter())
        settings.back()

        settings.tap("Debug Logs")
        assertTrue(settings.shown() is LogFlagsFragment)
        // The first registered logger is toggled, and its previous state is restored in finally
        // because AppLogger's loggers outlive the test.
        val flag = AppLogger.getLogNames().first()
        val before = AppLogger.getLogger(flag).isEnabled
        settings.tap(flag)
        try {
            assertEquals(!before, AppLogger.getLogger(flag).isEnabled)
        } finally {
            AppLogger.getLogger(flag).setEnabled(before)
        }
        settings.back()
        settings.tap("Labs")
        // The rotation checkbox is read after going back and reopening Labs, so the earlier tap
        // must have been stored.
        assertTrue((settings.row("Always allow rotation") as androidx.preference.CheckBoxPreference).isChecked)
    }
}
