/*
 * Unmutes an author in Settings' muted list. The server is stopped and the mute screen paused and
 * stopped, then the test waits until the author is back in the user's muted authors and checks the
 * mute count.
 */
package app.issue22

import app.issue6.SettingsTestBase
import org.junit.Assert.assertEquals
import org.junit.Test

/** A muting change the server never answers. */
class MutingFailureTest : SettingsTestBase() {

    @Test
    fun anUnmuteTheServerNeverGetsIsUndoneOnceItFails() {
        logIn("cleo@example.com", "secret3")
        val settings = openSettings()
        val mute = settings.openMutedList().second
        mute.toggle("Loud Larry")
        // The server goes away after the toggle but before the screen is paused and stopped, so
        // the change cannot reach it.
        server.server.stop()
        mute.pause().stop()
        val authors = { manager.user.mutingData().state.data.mutedAuthors.map { it.authorDisplayName } }
        server.idleUntil { "Loud Larry" in authors() }
        // The count matches the muted list with Loud Larry back in it.
        assertEquals(5, manager.user.mutingData().state.muteCount)
    }
}
