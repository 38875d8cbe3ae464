/*
 * Checks the GDPR consent sheet against the server's configuration. Inside a consent region, the
 * first Home shows the "gdpr_manager" sheet, accepting records the consent, and the Privacy
 * settings row reopens the sheet. Outside a region, neither the sheet nor the row appears.
 * consentRegion flips the configuration flag and waits until the refreshed defaults show it.
 * leaveTheRegion resets that flag and GdprManager's state after each test.
 */
package app.issue6

import android.widget.TextView
import androidx.fragment.app.DialogFragment
import flipboard.app.GdprManager
import flipboard.service.AppSettings
import flipboard.service.MagazineDefaults
import flipboard.service.SharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConsentTest : SettingsTestBase() {

    /** The server's configuration says whether consent is asked here (a consent region). */
    private fun consentRegion(on: Boolean) {
        // The configuration flag disables consent, so the value written is the inverse of on.
        server.server.setConfig("magazine", "disableConsentGDPR", !on)
        AppSettings.refresh()
        server.idleUntil { MagazineDefaults.getConfig().disableConsentGDPR == !on }
    }

    @After
    fun leaveTheRegion() {
        consentRegion(false)
        GdprManager.setGdprApplies(false)
        GdprManager.setConsentString(null)
        GdprManager.setPrivacyManagerShowing(false)
    }

    @Test
    fun firstUseInAConsentRegionAsksAndSettingsReopensTheSheet() {
        consentRegion(true)
        // The subscription is made before startHome so the result emitted when the sheet is
        // answered is captured.
        val results = GdprManager.consentResult.events().test()
        val home = startHome()

        val sheet = home.supportFragmentManager.findFragmentByTag("gdpr_manager") as DialogFragment
        sheet.dialog!!.window!!.decorView.find { it is TextView && it.text == "Accept" }!!.performClick()
        idle()
        assertTrue(sheet.dialog == null || !sheet.dialog!!.isShowing)
        results.assertValue("accepted.anonymous")
        assertEquals("accepted.anonymous", GdprManager.getConsentString())
        assertTrue(GdprManager.isGdprApplies())
        assertTrue(SharedPrefs.getUserPrefs().getBoolean("pref_key_gdpr_consent_retrieved", false))

        val settings = openSettings(home)
        settings.tap("Privacy settings")
        assertTrue(settings.supportFragmentManager.findFragmentByTag("gdpr_manager") is DialogFragment)
    }

    @Test
    fun outsideAConsentRegionNothingIsAskedAndSettingsHasNoPrivacyRow() {
        val home = startHome()
        assertNull(home.supportFragmentManager.findFragmentByTag("gdpr_manager"))
        val settings = openSettings(home)
        // runCatching turns a missing Privacy settings row into null instead of a test failure.
        assertNull(runCatching { settings.row("Privacy settings") }.getOrNull())
    }
}
