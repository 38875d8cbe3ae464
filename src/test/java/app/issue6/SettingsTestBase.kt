package app.issue6

import android.content.DialogInterface
import android.content.Intent
import android.widget.CheckBox
import flipboard.activities.MuteActivity
import org.robolectric.android.controller.ActivityController
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import app.R
import flipboard.activities.SettingsActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.AppSettings
import flipboard.service.FlapServer
import flipboard.service.FlipboardManager
import flipboard.service.SharedPrefs
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.ContentServerRule

/**
 * What the settings tests share: the content server, Settings opened as a user opens it (the
 * profile tab of the main screen, then its settings entry), taps on rows and dialogs, and a clean
 * app after each test (the app's core outlives a test under Robolectric).
 */
@RunWith(RobolectricTestRunner::class)
abstract class SettingsTestBase {
    @get:Rule
    val server = ContentServerRule()
    val manager: FlipboardManager get() = FlipboardManager.instance

    @After
    fun cleanUp() {
        if (!manager.user.isAnonymous) manager.logout()
        debugBuild(false)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        SharedPrefs.getAppPrefs().edit().clear().putString(FlapServer.PREF_KEY, server.server.url()).commit()
        SharedPrefs.getUserPrefs().edit().clear().commit()
        PreferenceManager.getDefaultSharedPreferences(manager.appContext).edit().clear().commit()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun debugBuild(on: Boolean) = manager.appContext.applicationInfo.run {
        flags = if (on) flags or ApplicationInfo.FLAG_DEBUGGABLE else flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    }

    /** Logs in as a user of the server's seed and waits until their state is loaded. */
    fun logIn(email: String, password: String) {
        manager.login(email, password).subscribe()
        server.idleUntil { !manager.user.isAnonymous && manager.user.isInitialized }
    }

    /** The main screen, once the server's configuration is in (it decides whether consent is asked). */
    fun startHome(): HomeCarouselActivity {
        var loaded = false
        AppSettings.whenLoaded { loaded = true }
        server.idleUntil { loaded }
        return Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get().also { idle() }
    }

    fun openSettings(home: HomeCarouselActivity = startHome()): SettingsActivity {
        (home.window.decorView.find { it.contentDescription == "Profile" }!!.parent as View).performClick()
        idle()
        home.window.decorView.find { it is TextView && it.text == "Settings" }!!.performClick()
        val intent = shadowOf(home).nextStartedActivity
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get().also { idle() }
    }

    fun SettingsActivity.shown() = supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat

    fun SettingsActivity.row(title: String): Preference = shown().preferenceScreen.row(title)
            ?: throw AssertionError("no row $title")

    fun SettingsActivity.tap(title: String) {
        row(title).performClick()
        idle()
    }

    /** Opens the muted list from Settings' row as the app starts it, for its result: the intent and the list. */
    fun SettingsActivity.openMutedList(): Pair<Intent, ActivityController<MuteActivity>> {
        tap("Muted authors")
        val opened = shadowOf(this).nextStartedActivityForResult.intent
        return opened to Robolectric.buildActivity(MuteActivity::class.java, opened).setup().also { idle() }
    }

    /** Taps the checkbox of the muted list's row for [name]. */
    fun ActivityController<MuteActivity>.toggle(name: String) =
            (get().window.decorView.find { it is TextView && it.text == name }!!.parent as View).find { it is CheckBox }!!.performClick()

    fun SettingsActivity.back() {
        onBackPressed()
        idle()
    }

    fun alert() = ShadowDialog.getLatestDialog() as AlertDialog

    fun alertShows(text: String) = alert().window!!.decorView.find { it is TextView && it.text.toString() == text } != null

    /** Taps the item at [index] of the list dialog that shows. */
    fun pick(index: Int) {
        alert().listView.performItemClick(null, index, 0L)
        idle()
    }

    fun confirm() {
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    fun View.find(match: (View) -> Boolean): View? {
        if (match(this)) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(match)?.let { return it }
        return null
    }

    private fun PreferenceGroup.row(title: String): Preference? {
        for (i in 0 until preferenceCount) {
            val preference = getPreference(i)
            if (preference is PreferenceGroup) preference.row(title)?.let { return it }
            else if (preference.title?.toString() == title) return preference
        }
        return null
    }
}
