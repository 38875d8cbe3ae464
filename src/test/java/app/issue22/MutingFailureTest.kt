package app.issue22

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import app.issue6.SettingsTestBase
import flipboard.activities.MuteActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A muting change the server never answers. */
class MutingFailureTest : SettingsTestBase() {

    @Test
    fun anUnmuteTheServerNeverGetsIsUndoneOnceItFails() {
        logIn("cleo@example.com", "secret3")
        val settings = openSettings()
        settings.tap("Muted authors")
        val opened = shadowOf(settings).nextStartedActivityForResult
        val mute = Robolectric.buildActivity(MuteActivity::class.java, opened.intent).setup()
        idle()
        (mute.get().window.decorView.find { it is TextView && it.text == "Loud Larry" }!!.parent as View).find { it is CheckBox }!!.performClick()
        server.server.stop()
        mute.pause().stop()
        val authors = { manager.user.mutingData().state.data.mutedAuthors.map { it.authorDisplayName } }
        server.idleUntil { "Loud Larry" in authors() }
        assertEquals(5, manager.user.mutingData().state.muteCount)
    }
}
