/*
 * Checks the main settings screen for signed-in, signed-out and limited-mode users. It covers
 * which categories and rows appear, the summaries built from stored preferences, and what each row
 * opens or changes. Values are written into SharedPrefs before openSettings, so each summary can
 * be compared with a known input. Activities a row starts are read in order through the shadow of
 * the settings activity. The sign-up and reset-data flows end in a LaunchActivity restart. Muting
 * and blocking are checked both in the client's muting data and in the server's stored user state.
 */
package app.issue6

import android.app.Activity
import android.content.Intent
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceCategory
import app.settings.NglSetting
import app.ui.HttpCache
import flipboard.activities.AboutActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.preference.StoragePreferences
import flipboard.service.AppSettings
import flipboard.service.EditionManager
import flipboard.service.FlapServer
import flipboard.service.SharedPrefs
import flipboard.util.Theme
import flipboard.util.ThemeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SettingsTest : SettingsTestBase() {

    /**
     * Only the PreferenceCategory children of the shown screen count, and categories without a
     * title are skipped.
     */
    private fun categories(settings: flipboard.activities.SettingsActivity): List<String> {
        val screen = settings.shown().preferenceScreen
        return (0 until screen.preferenceCount).map { screen.getPreference(it) }
                .filterIsInstance<PreferenceCategory>().mapNotNull { it.title?.toString() }
    }

    @Test
    fun settingsShowEachCategoryWithTheStoredValues() {
        // Each value here must come back as a row summary below. For example, "reduced" shows as
        // "On for mobile data", EXTERNAL_STORAGE as "External storage", "dark" as "Dark", and the
        // NglSetting key set to false as "Flip pages".
        SharedPrefs.getAppPrefs().edit().putString("mobile_data", "reduced").putString("cache_location", "EXTERNAL_STORAGE")
                .putString("pref_key_day_night_mode", "dark").putBoolean(NglSetting.KEY, false).putBoolean("fullscreen", true).commit()
        debugBuild(true)
        logIn("ada@example.com", "secret1")

        val settings = openSettings()

        assertEquals(listOf("Display", "Social", "Data", "About", "Debug"), categories(settings))
        // row is called only so it fails when a title is missing, which makes this line an
        // existence check for each row.
        listOf("Account", "Update account", "Notifications", "Send feedback", "Tools", "Labs").forEach { settings.row(it) }
        assertEquals("Flip pages", settings.row("Display mode").summary)
        assertEquals("Dark", settings.row("Theme").summary)
        assertTrue((settings.row("Full screen") as CheckBoxPreference).isChecked)
        // The mute count comes from the account's state on the server, since nothing muted is
        // seeded locally.
        assertEquals("2 authors muted", settings.row("Muted authors").summary)
        assertEquals("On for mobile data", settings.row("Reduce data usage").summary)
        assertEquals("External storage", settings.row("Content cache").summary)
        assertTrue(settings.row("About").summary!!.startsWith("Version "))
    }

    @Test
    fun accountRowsOpenLogInAndSignUpAndResetDataRestarts() {
        val settings = openSettings()
        assertEquals("None", settings.row("Muted authors").summary)
        // Without debugBuild(true) or a log-in, the Debug category is absent and no authors are
        // muted.
        assertEquals(listOf("Display", "Social", "Data", "About"), categories(settings))

        settings.tap("Log in")
        val login = shadowOf(settings).nextStartedActivity
        assertEquals(AccountLoginActivity::class.java.name, login.component?.className)
        // The default of true means a missing extra would fail this check, so the log-in row must
        // pass false explicitly. The sign-up check mirrors this with a default of false.
        assertFalse(login.getBooleanExtra(AccountLoginActivity.EXTRA_CREATE_ACCOUNT, true))
        settings.tap("Sign up")
        assertTrue(shadowOf(settings).nextStartedActivity.getBooleanExtra(AccountLoginActivity.EXTRA_CREATE_ACCOUNT, false))

        SharedPrefs.getAppPrefs().edit().putBoolean("fullscreen", true).commit()
        val image = server.server.url() + "/images/123456.png"
        // Fetching puts the image into the HTTP cache, so the reset can be seen to empty it.
        HttpCache.fetchBytes(image).blockingFirst()
        settings.tap("Reset data")
        // Reset data starts nothing until it is confirmed.
        assertNull(shadowOf(settings).nextStartedActivity)
        confirm()
        assertFalse(SharedPrefs.getAppPrefs().contains("fullscreen"))
        assertNull(HttpCache.getCachedBytesDefault(image))
        // After the reset, the base URL still points at the test server, and settings restarts
        // into LaunchActivity and finishes.
        assertEquals(server.server.url(), FlapServer.baseUrl())
        assertEquals(LaunchActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun signingUpFromSettingsStartsOverAsTheNewUser() {
        val settings = openSettings()
        settings.tap("Sign up")
        // Sign up is started for a result, and the form is built from that same intent so its
        // result can be passed back to settings.
        val intent = shadowOf(settings).nextStartedActivityForResult.intent
        val form = Robolectric.buildActivity(AccountLoginActivity::class.java, intent).setup().get()
        val root = form.window.decorView
        (root.find { it is EditText && it.hint == "Email" } as EditText).setText("new@example.com")
        (root.find { it is EditText && it.hint == "Password" } as EditText).setText("pw")
        root.find { it is Button && it.text == "Sign up" }!!.performClick()
        server.idleUntil { form.isFinishing }

        assertEquals("new@example.com", manager.user.profile?.email)
        // Passing the form's result code to settings is what starts the restart, which carries
        // FLAG_ACTIVITY_CLEAR_TASK.
        shadowOf(settings).receiveResult(intent, shadowOf(form).resultCode, null)
        val restart = shadowOf(settings).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, restart.component?.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun limitedModeLeavesOutDisplayModeAndTheLoginRows() {
        SharedPrefs.getAppPrefs().edit().putBoolean("pref_key_limited_mode", true).commit()
        val settings = openSettings()
        assertNull(settings.shown().findPreference("pref_key_display_mode"))
        // The Log in row must be absent, while Theme must still be there.
        assertEquals(null, runCatching { settings.row("Log in") }.getOrNull())
        settings.row("Theme")
    }

    @Test
    fun displayModeThemeAndFullScreenChangeAndAreKept() {
        val settings = openSettings()
        settings.tap("Display mode")
        settings.tap("Scrolling list")
        assertFalse(NglSetting.isEnabled())
        settings.back()
        assertEquals("Flip pages", settings.row("Display mode").summary)

        settings.tap("Theme")
        // The first tap opens the Theme screen and the second opens its list, where index 0 is
        // Light. The data usage and cache rows follow the same two-tap pattern.
        settings.tap("Theme")
        pick(0)
        assertEquals(Theme.LIGHT, ThemeManager.currentTheme())
        settings.back()
        assertEquals("Light", settings.row("Theme").summary)

        settings.tap("Full screen")
        assertTrue(settings.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // A second settings activity reads the choices back, showing that they were stored and not
        // just held by the first activity.
        val again = openSettings()
        assertTrue((again.row("Full screen") as CheckBoxPreference).isChecked)
        assertEquals("Light", again.row("Theme").summary)
        assertTrue(again.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
    }

    @Test
    fun mutedAuthorsListsTheServersStateAndUncheckingSendsTheChange() {
        logIn("ada@example.com", "secret1")
        val settings = openSettings()
        val (opened, mute) = settings.openMutedList()
        assertEquals(MuteActivity::class.java.name, opened.component?.className)

        assertTrue(mute.get().window.decorView.find { it is TextView && it.text == "spam.example" } != null)
        mute.toggle("Noisy Poster")
        mute.pause().stop()

        // The app counts the change at once; the server's state is read once its call has come in.
        val serverState = { server.server.state().getAsJsonObject("users").getAsJsonObject("1001").getAsJsonObject("state") }
        // The client's mute count falls from 2 to 1, and the server is waited on until its muted
        // authors are empty while one muted domain remains.
        server.idleUntil { manager.user.mutingData().state.getMuteCount() == 1 && serverState().getAsJsonArray("mutedAuthors").size() == 0 }
        val state = serverState()
        assertEquals(0, state.getAsJsonArray("mutedAuthors").size())
        assertEquals(1, state.getAsJsonArray("mutedSourceDomains").size())
        // Passing RESULT_OK back from the muted list makes settings show the new count.
        shadowOf(settings).receiveResult(opened, Activity.RESULT_OK, null)
        assertEquals("1 author muted", settings.row("Muted authors").summary)
    }

    @Test
    fun blockedUsersAndTheContentGuidePickerAct() {
        logIn("ada@example.com", "secret1")
        val settings = openSettings()
        settings.tap("Blocked users")
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(ManageBlockedUsersActivity::class.java.name, intent.component?.className)
        val blocked = Robolectric.buildActivity(ManageBlockedUsersActivity::class.java, intent).setup().get()
        blocked.window.decorView.find { it is TextView && it.text == "Unblock" }!!.performClick()
        // Unblocking empties the client's muted authors, after which the empty-list text must be
        // shown.
        server.idleUntil { manager.user.mutingData().state.data.mutedAuthors.isEmpty() }
        assertTrue(blocked.window.decorView.find { it is TextView && it.text == "You haven't blocked anyone." } != null)

        settings.tap("Content guide")
        pick(1)
        // Index 1 of the content guide picker selects the en_GB edition, whose title becomes the
        // row's summary.
        assertEquals("en_GB", EditionManager.currentEdition()?.id)
        assertEquals("U.K. Edition", settings.row("Content guide").summary)
    }

    @Test
    fun dataUsageAndCacheLocationKeepTheirChoice() {
        val settings = openSettings()
        settings.tap("Reduce data usage")
        settings.tap("Reduce data usage")
        pick(1)
        settings.back()
        assertEquals("reduced", SharedPrefs.getAppPrefs().getString("mobile_data", null))
        assertEquals("On for mobile data", settings.row("Reduce data usage").summary)

        settings.tap("Content cache")
        settings.tap("Content cache")
        pick(1)
        settings.back()
        assertEquals(StoragePreferences.StorageLocation.EXTERNAL_STORAGE, StoragePreferences.storageLocation)
        assertEquals("External storage", settings.row("Content cache").summary)
    }

    @Test
    fun aboutRowsOpenTheirPages() {
        // The configuration (with the legal pages' addresses) comes from this test's server.
        AppSettings.refresh()
        server.idleUntil { AppSettings.config().termsOfUseURLString.startsWith(server.server.url()) }
        val settings = openSettings()

        // Each call reads the URL extra of the next started activity and so uses up one started
        // intent.
        fun page() = shadowOf(settings).nextStartedActivity.getStringExtra(GenericFragmentActivity.EXTRA_URL)
        settings.tap("Terms of use")
        assertEquals(server.server.url() + "/legal/terms", page())
        settings.tap("Privacy policy")
        assertEquals(server.server.url() + "/legal/privacy", page())
        settings.tap("About")
        assertEquals(AboutActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
    }
}
